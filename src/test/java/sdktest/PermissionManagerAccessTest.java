/*
 * Exercises the access calls of PermissionManager against the service at TestHost.URL, which
 * StandInTest sets as permission-manager.url. One instance per class lets the non-static
 * @BeforeAll build, once, domain docs with read, write and an editor role holding write, and
 * domain wiki with read. Each test that grants uses its own user ids, so the shared service state
 * of one test doesn't change another's results. The tests grant, check and revoke in turn and
 * assert hasAccess after each step, and one builds a PermissionManager over a Mockito mock to
 * prove that bad input is refused before any client call.
 */
package sdktest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import de.ixnelix.pmg.api.PermissionManagerClient;
import de.ixnelix.pmg.api.model.access.request.Permit;
import de.ixnelix.pmg.api.model.structure.Permission;
import de.ixnelix.pmg.builder.IntegrationBuilder;
import de.ixnelix.pmg.config.PermissionManagerAuthConfiguration;
import de.ixnelix.pmg.exception.InvalidPermissionRequestException;
import de.ixnelix.pmg.service.PermissionManager;

import feign.FeignException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The access calls of PermissionManager against the stand-in. */
@SpringBootTest(classes = TestHost.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PermissionManagerAccessTest extends StandInTest {

  @Autowired
  PermissionManager permissionManager;

  @Autowired
  PermissionManagerClient client;

  /**
   * The bound permission-manager properties, read below for the URL.
   */
  @Autowired
  PermissionManagerAuthConfiguration properties;

  @BeforeAll
  void structure() {
    // createDomain makes docs the builder's current domain, so the following permissions, role and
    // assignment land in docs until createDomain("wiki") switches it.
    permissionManager.performIntegration(IntegrationBuilder.create()
        .createDomain("docs", "Documents").addPermission("read", null).addPermission("write", null)
        .addRole("editor", null).assignPermissionsToRole("editor", List.of("write"))
        .createDomain("wiki", null).addPermission("read", null)
        .build());
  }

  @Test
  void enabledSdkReachesTheServiceAtTheConfiguredUrl() {
    // The URL comes from StandInTest's @DynamicPropertySource; the health answer proves the client
    // really reaches that service.
    assertEquals(TestHost.URL, properties.getUrl());
    assertEquals("UP", client.getHealthStatus());
  }

  @Test
  void grantedPermissionIsCheckedInItsScopeOnly() {
    // Checked before the grant, so the true below is caused by the grant.
    assertFalse(permissionManager.hasAccess("grant-user", "docs", "read", "p1"));
    permissionManager.grantAccess("grant-user", "docs", List.of("read"), null, "p1");
    assertTrue(permissionManager.hasAccess("grant-user", "docs", "read", "p1"));
    // A grant covers only the named permission in the named scope: read in p2 and write in p1 stay
    // false.
    assertFalse(permissionManager.hasAccess("grant-user", "docs", "read", "p2"));
    assertFalse(permissionManager.hasAccess("grant-user", "docs", "write", "p1"));
  }

  @Test
  void grantedRoleGivesItsPermissionsUntilRevoked() {
    permissionManager.grantAccess("revoke-user", "docs", List.of("read"), List.of("editor"), "p1");
    // Write was never granted directly; it comes through editor, to which @BeforeAll assigned
    // write.
    assertTrue(permissionManager.hasAccess("revoke-user", "docs", "write", "p1"));
    // Revoking the same permission and role lists as the grant removes both, so neither read nor
    // write remains.
    permissionManager.revokeAccess("revoke-user", "docs", List.of("read"), List.of("editor"), "p1");
    assertFalse(permissionManager.hasAccess("revoke-user", "docs", "write", "p1"));
    assertFalse(permissionManager.hasAccess("revoke-user", "docs", "read", "p1"));
  }

  @Test
  void multiDomainGrantAndRevoke() {
    // Each Permit names one domain and one permission with no roles; both domains share scope p1
    // in one call.
    List<Permit> permits = List.of(permit("docs", "read"), permit("wiki", "read"));
    permissionManager.grantMultiDomainAccess("multi-user", permits, "p1");
    assertTrue(permissionManager.hasAccess("multi-user", "docs", "read", "p1"));
    assertTrue(permissionManager.hasAccess("multi-user", "wiki", "read", "p1"));
    permissionManager.revokeMultiDomainAccess("multi-user", permits, "p1");
    assertFalse(permissionManager.hasAccess("multi-user", "docs", "read", "p1"));
    assertFalse(permissionManager.hasAccess("multi-user", "wiki", "read", "p1"));
  }

  @Test
  void revokeAllUserAccessLeavesOtherUsers() {
    permissionManager.grantAccess("all-user", "docs", List.of("read"), null, "p1");
    permissionManager.grantAccess("all-user", "wiki", List.of("read"), null, "p2");
    permissionManager.grantAccess("other-user", "docs", List.of("read"), null, "p1");
    // Removes the grants of all-user in both domains and both scopes, while other-user keeps the
    // grant in the same domain and scope.
    permissionManager.revokeAllUserAccess("all-user");
    assertFalse(permissionManager.hasAccess("all-user", "docs", "read", "p1"));
    assertFalse(permissionManager.hasAccess("all-user", "wiki", "read", "p2"));
    assertTrue(permissionManager.hasAccess("other-user", "docs", "read", "p1"));
  }

  @Test
  void revokeAllScopeAccessLeavesOtherScopes() {
    permissionManager.grantAccess("scope-user", "docs", List.of("read"), null, "gone");
    permissionManager.grantAccess("scope-user", "docs", List.of("read"), null, "kept");
    // Takes only the scope: the grant in gone goes, the same user's grant in kept stays.
    permissionManager.revokeAllScopeAccess("gone");
    assertFalse(permissionManager.hasAccess("scope-user", "docs", "read", "gone"));
    assertTrue(permissionManager.hasAccess("scope-user", "docs", "read", "kept"));
  }

  @Test
  void findUserPermissionsGivesDirectAndRolePermissions() {
    permissionManager.grantAccess("search-user", "docs", List.of("read"), List.of("editor"), "p1");
    permissionManager.grantAccess("search-user", "wiki", List.of("read"), null, "p2");
    // Scope p1 yields read, granted directly, and write, through editor, each naming its domain;
    // wiki:read is absent because it was granted in p2.
    List<Permission> found = permissionManager.findUserPermissions("search-user", "p1");
    assertEquals(List.of("docs:read", "docs:write"),
        found.stream().map(p -> p.getDomain() + ":" + p.getName()).collect(Collectors.toList()));
  }

  @Test
  void listPermittedScopesGivesTheScopesOfThePermission() {
    permissionManager.grantAccess("scopes-user", "docs", List.of("read"), null, "p1");
    permissionManager.grantAccess("scopes-user", "docs", null, List.of("editor"), "p2");
    permissionManager.grantAccess("scopes-user", "docs", List.of("read"), null, "p3");
    // Read is direct in p1 and p3 while p2 grants only editor, so only p2 gives write; the lists
    // are compared in this order.
    assertEquals(List.of("p1", "p3"), permissionManager.listPermittedScopes("scopes-user", "docs", "read"));
    assertEquals(List.of("p2"), permissionManager.listPermittedScopes("scopes-user", "docs", "write"));
  }

  @Test
  void badInputIsRefusedBeforeAnyCall() {
    // Any call on this mock would fail verifyNoInteractions at the end, so each refusal must come
    // from PermissionManager's own checks.
    PermissionManagerClient unused = mock(PermissionManagerClient.class);
    PermissionManager manager = new PermissionManager(unused);
    List<String> read = List.of("read");
    // Each call breaks one rule: a blank or null id, an empty list, a null element, a blank role,
    // an empty or null permit list, a null permit or a blank permit domain.
    List<Executable> calls = List.of(
        () -> manager.hasAccess(" ", "docs", "read", "p1"),
        () -> manager.hasAccess("u", null, "read", "p1"),
        () -> manager.hasAccess("u", "docs", "", "p1"),
        () -> manager.hasAccess("u", "docs", "read", " "),
        () -> manager.grantAccess("u", "docs", List.of(), null, "p1"),
        () -> manager.grantAccess("u", "docs", Arrays.asList("read", null), null, "p1"),
        () -> manager.revokeAccess("u", "docs", read, List.of(" "), "p1"),
        () -> manager.grantMultiDomainAccess("u", List.of(), "p1"),
        () -> manager.grantMultiDomainAccess("u", null, "p1"),
        () -> manager.revokeMultiDomainAccess("u", Arrays.asList(permit("docs", "read"), null), "p1"),
        () -> manager.grantMultiDomainAccess("u", List.of(permit(" ", "read")), "p1"),
        () -> manager.revokeAllUserAccess(null),
        () -> manager.revokeAllScopeAccess(""),
        () -> manager.findUserPermissions("u", null),
        () -> manager.listPermittedScopes("u", "docs", null));
    // Each call is asserted on its own, so one refusal cannot hide another.
    calls.forEach(call -> assertThrows(InvalidPermissionRequestException.class, call));
    verifyNoInteractions(unused);
  }

  @Test
  void errorAnswerBecomesInvalidPermissionRequest() {
    // no-such-domain was never created, so the service answers 404 and the manager throws with the
    // FeignException as cause.
    InvalidPermissionRequestException e = assertThrows(InvalidPermissionRequestException.class,
        () -> permissionManager.grantAccess("u", "no-such-domain", List.of("read"), null, "p1"));
    assertEquals(404, assertInstanceOf(FeignException.class, e.getCause()).status());
  }

  /**
   * Roles stay null; only the domain and one permission are set.
   */
  private static Permit permit(String domain, String permission) {
    Permit permit = new Permit();
    permit.setDomain(domain);
    permit.setPermissions(List.of(permission));
    return permit;
  }
}

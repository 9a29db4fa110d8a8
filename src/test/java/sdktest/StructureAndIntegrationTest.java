/*
 * Tests the client's create, read, update and delete of domains, permissions and roles, the two
 * IntegrationBuilder classes, the performing of integration lists, and start-up configurations
 * that perform integrations from a JSON file or from code. The CRUD tests call
 * PermissionManagerClient directly and read error answers as FeignException; the others go through
 * PermissionManager. Domain names differ per test, since all run against one service. Start-up
 * cases run a separate context through TestHost.run with one nested configuration class and close
 * it when done; a start-up failure comes back as a RuntimeException whose cause tells why.
 */
package sdktest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnelix.pmg.api.PermissionManagerClient;
import de.ixnelix.pmg.api.model.integration.DomainIntegration;
import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.api.model.structure.Domain;
import de.ixnelix.pmg.api.model.structure.Permission;
import de.ixnelix.pmg.api.model.structure.Role;
import de.ixnelix.pmg.builder.IntegrationBuilder;
import de.ixnelix.pmg.exception.IntegrationFailedException;
import de.ixnelix.pmg.exception.InvalidPermissionRequestException;
import de.ixnelix.pmg.service.PermissionManager;

import feign.FeignException;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ResourceLoader;

/** Domains, permissions, roles and integrations against the stand-in. */
@SpringBootTest(classes = TestHost.class)
class StructureAndIntegrationTest extends StandInTest {

  @Autowired
  PermissionManagerClient client;

  @Autowired
  PermissionManager permissionManager;

  @Test
  void domainCrud() {
    Domain domain = new Domain();
    domain.setName("crud-domain");
    domain.setDescription("first");
    // The returned domain equals the one sent, since @Data compares name and description.
    assertEquals(domain, client.createDomain(domain));
    domain.setDescription("second");
    // Addressed by the domain's current name; only the description changes.
    client.updateDomain("crud-domain", domain);
    assertEquals("second", client.getDomain("crud-domain").getDescription());
    client.deleteDomain("crud-domain");
    // After deletion the service answers 404, which Feign raises as a FeignException carrying that
    // status.
    assertEquals(404, assertThrows(FeignException.class, () -> client.getDomain("crud-domain")).status());
  }

  @Test
  void permissionCrud() {
    client.createDomain(domain("crud-permissions"));
    Permission permission = new Permission();
    permission.setName("read");
    // The permission sent has no domain; the returned one names crud-permissions, taken from the
    // domain argument.
    assertEquals("crud-permissions", client.createPermission("crud-permissions", permission).getDomain());
    permission.setName("view");
    permission.setDescription("renamed");
    // Addressed by the old name read while the body carries view, so it renames: view then exists
    // and read answers NotFound.
    client.updatePermission("crud-permissions", "read", permission);
    assertEquals("renamed", client.getPermission("crud-permissions", "view").getDescription());
    assertThrows(FeignException.NotFound.class, () -> client.getPermission("crud-permissions", "read"));
    client.deletePermission("crud-permissions", "view");
    assertThrows(FeignException.NotFound.class, () -> client.getPermission("crud-permissions", "view"));
  }

  @Test
  void roleCrud() {
    client.createDomain(domain("crud-roles"));
    Role role = new Role();
    role.setName("admin");
    client.createRole("crud-roles", role);
    role.setDescription("all rights");
    // The name stays admin, so only the description is updated.
    client.updateRole("crud-roles", "admin", role);
    assertEquals("all rights", client.getRole("crud-roles", "admin").getDescription());
    client.deleteRole("crud-roles", "admin");
    assertThrows(FeignException.NotFound.class, () -> client.getRole("crud-roles", "admin"));
  }

  @Test
  void bothBuildersKeepCallOrderAndNeedADomain() {
    // Each id joins entity, domain, name and action with colons, a role assignment listing its
    // permissions joined by commas; after updateDomain renames shop, the current domain is store,
    // so x is created there.
    List<String> expected = List.of("domain:shop:create", "permission:shop:read:create",
        "permission:shop:read:update", "permission:shop:view:delete", "role:shop:admin:create",
        "role:shop:admin:update", "role:shop:owner:delete", "role-permissions:shop:owner:a,b:create",
        "domain:shop:update", "permission:store:x:create", "domain:store:delete");
    List<Integration<?>> built = IntegrationBuilder.create().createDomain("shop", "S")
        .addPermission("read", null).updatePermission("read", "view", null).removePermission("view")
        .addRole("admin", null).updateRole("admin", "owner", null).removeRole("owner")
        .assignPermissionsToRole("owner", List.of("a", "b")).updateDomain("shop", "store", null)
        .addPermission("x", null).deleteDomain("store").build();
    // The builder of the service.builder package must give the same ids for the same calls.
    List<Integration<?>> twin = de.ixnelix.pmg.service.builder.IntegrationBuilder.create()
        .createDomain("shop", "S").addPermission("read", null).updatePermission("read", "view", null)
        .removePermission("view").addRole("admin", null).updateRole("admin", "owner", null)
        .removeRole("owner").assignPermissionsToRole("owner", List.of("a", "b"))
        .updateDomain("shop", "store", null).addPermission("x", null).deleteDomain("store").build();
    Function<List<Integration<?>>, List<String>> ids =
        list -> list.stream().map(Integration::getId).collect(Collectors.toList());
    assertEquals(expected, ids.apply(built));
    assertEquals(expected, ids.apply(twin));
    // Index 8 is the updateDomain step; its data keeps the old name shop beside the new name
    // store.
    DomainIntegration.Data renamed = (DomainIntegration.Data) built.get(8).getData();
    assertEquals("shop", renamed.getOldName());
    assertEquals("store", renamed.getName());

    // With no createDomain or selectDomain there is no current domain, so adding fails with
    // IllegalStateException; selecting a blank name ends the same way.
    assertThrows(IllegalStateException.class, () -> IntegrationBuilder.create().addRole("r", null));
    assertThrows(IllegalStateException.class,
        () -> IntegrationBuilder.create().selectDomain(" ").addPermission("p", null));
    assertThrows(IllegalStateException.class,
        () -> de.ixnelix.pmg.service.builder.IntegrationBuilder.create().addPermission("p", null));
  }

  @Test
  void performedIntegrationsGiveRolesTheirPermissions() {
    // Editor gets edit through the assign step; the grant below gives only the role.
    permissionManager.performIntegration(IntegrationBuilder.create().createDomain("performed", null)
        .addPermission("edit", null).addRole("editor", null)
        .assignPermissionsToRole("editor", List.of("edit")).build());
    permissionManager.grantAccess("perform-user", "performed", null, List.of("editor"), "p1");
    assertTrue(permissionManager.hasAccess("perform-user", "performed", "edit", "p1"));
  }

  @Test
  void startUpPerformsIntegrationsFromJsonFile() {
    // FromJson performs classpath:integrations.json at start-up; granting reader then yields open
    // in files, so that file must assign open to reader.
    try (ConfigurableApplicationContext context = TestHost.run(FromJson.class)) {
      PermissionManager manager = context.getBean(PermissionManager.class);
      manager.grantAccess("json-user", "files", null, List.of("reader"), "p1");
      assertTrue(manager.hasAccess("json-user", "files", "open", "p1"));
    }
  }

  @Test
  void startUpPerformsIntegrationsFromCodeWithTheTwin() {
    try (ConfigurableApplicationContext context = TestHost.run(FromCode.class)) {
      // FromCode builds its list with the service.builder twin; the domain code kept its
      // description Code.
      assertEquals("Code", context.getBean(PermissionManagerClient.class).getDomain("code").getDescription());
    }
  }

  @Test
  void integrationErrors() {
    // A null or empty list is refused before any integration runs.
    assertThrows(InvalidPermissionRequestException.class, () -> permissionManager.performIntegration(null));
    assertThrows(InvalidPermissionRequestException.class, () -> permissionManager.performIntegration(List.of()));

    // The second create of the same domain fails at the service; the exception returns the very
    // list passed and the FeignException as cause.
    List<Integration<?>> twice = IntegrationBuilder.create().createDomain("twice", null)
        .createDomain("twice", null).build();
    IntegrationFailedException failed = assertThrows(IntegrationFailedException.class,
        () -> permissionManager.performIntegration(twice));
    assertSame(twice, failed.getFailedIntegrations());
    assertInstanceOf(FeignException.class, failed.getCause());

    // Start-up failures surface from TestHost.run as RuntimeException: a missing file gives a
    // FileNotFoundException cause, Refused an IntegrationFailedException cause.
    RuntimeException noFile = assertThrows(RuntimeException.class, () -> TestHost.run(MissingJson.class));
    assertInstanceOf(FileNotFoundException.class, noFile.getCause());
    RuntimeException refused = assertThrows(RuntimeException.class, () -> TestHost.run(Refused.class));
    assertInstanceOf(IntegrationFailedException.class, refused.getCause());
  }

  /**
   * A domain with a name and no description.
   */
  private static Domain domain(String name) {
    Domain domain = new Domain();
    domain.setName(name);
    return domain;
  }

  static class FromJson extends de.ixnelix.pmg.config.AbstractPermissionManagerConfiguration {
    FromJson(PermissionManager manager, ResourceLoader loader, ObjectMapper mapper) {
      super(manager, loader, mapper);
    }

    @Override
    protected String getIntegrationsJsonPath() {
      // Resolved through the ResourceLoader the base receives.
      return "classpath:integrations.json";
    }
  }

  /**
   * Inherits FromJson and changes only the path, to a file absent from the classpath, so start-up
   * fails.
   */
  static class MissingJson extends FromJson {
    MissingJson(PermissionManager manager, ResourceLoader loader, ObjectMapper mapper) {
      super(manager, loader, mapper);
    }

    @Override
    protected String getIntegrationsJsonPath() {
      return "classpath:no-such-integrations.json";
    }
  }

  /**
   * Extends the configuration in service.config and supplies integrations from code instead of a
   * JSON path.
   */
  static class FromCode extends de.ixnelix.pmg.service.config.AbstractPermissionManagerConfiguration {
    FromCode(PermissionManager manager, ResourceLoader loader, ObjectMapper mapper) {
      super(manager, loader, mapper);
    }

    @Override
    protected List<Integration<?>> getIntegrations() {
      return de.ixnelix.pmg.service.builder.IntegrationBuilder.create().createDomain("code", "Code").build();
    }
  }

  /** Creates a permission in a domain the service does not hold. */
  static class Refused extends FromCode {
    /**
     * Inherits FromCode and replaces only the integration list.
     */
    Refused(PermissionManager manager, ResourceLoader loader, ObjectMapper mapper) {
      super(manager, loader, mapper);
    }

    @Override
    protected List<Integration<?>> getIntegrations() {
      // The builder accepts selecting a domain it didn't create, so the failure comes only from
      // the service at start-up.
      return IntegrationBuilder.create().selectDomain("no-such-domain").addPermission("p", null).build();
    }
  }
}

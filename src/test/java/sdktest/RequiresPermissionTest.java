/*
 * Checks that @RequiresPermission lets a method body run only when the current user holds every
 * listed permission in the scope taken from its argument. The context adds Beans, which registers
 * the securityService whose currentUserId the tests set before each call, and a Projects bean that
 * records in ran each body that runs. @BeforeAll creates domain guard with view and edit, grants
 * alice both and bob only view, each in scope p1. The tests switch the user, call guarded methods,
 * and compare ran to prove which bodies ran and which were stopped.
 */
package sdktest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ixnelix.pmg.api.annotation.RequiresPermission;
import de.ixnelix.pmg.builder.IntegrationBuilder;
import de.ixnelix.pmg.exception.AccessDeniedException;
import de.ixnelix.pmg.service.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Methods guarded by one or by several @RequiresPermission. */
@SpringBootTest(classes = {TestHost.class, RequiresPermissionTest.Beans.class})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RequiresPermissionTest extends StandInTest {

  @Autowired
  Projects projects;

  @Autowired
  SecurityService securityService;

  @BeforeAll
  void grants(@Autowired PermissionManager permissionManager) {
    permissionManager.performIntegration(IntegrationBuilder.create().createDomain("guard", null)
        .addPermission("view", null).addPermission("edit", null).build());
    permissionManager.grantAccess("alice", "guard", List.of("view", "edit"), null, "p1");
    permissionManager.grantAccess("bob", "guard", List.of("view"), null, "p1");
  }

  @Test
  void singleGuardRunsTheMethodOnlyWhenPermitted() {
    securityService.currentUserId = "alice";
    assertEquals("viewed p1", projects.view("p1"));
    // Scope p2 was never granted; the exception reports user, domain, permission and the evaluated
    // scope.
    AccessDeniedException denied = assertThrows(AccessDeniedException.class, () -> projects.view("p2"));
    assertEquals(List.of("alice", "guard", "view", "p2"),
        List.of(denied.getUserId(), denied.getDomain(), denied.getPermission(), denied.getScope()));
    // Carol holds no grant at all.
    securityService.currentUserId = "carol";
    assertThrows(AccessDeniedException.class, () -> projects.view("p1"));
    // Only alice's permitted view of p1 ran; both denied calls left no entry.
    assertEquals(List.of("view p1"), projects.ran("view"));
  }

  @Test
  void repeatedGuardNeedsEveryPermission() {
    securityService.currentUserId = "alice";
    projects.edit("p1");
    securityService.currentUserId = "bob";
    // Bob passes the view guard, so the denial names edit, the one he fails.
    AccessDeniedException denied = assertThrows(AccessDeniedException.class, () -> projects.edit("p1"));
    assertEquals("edit", denied.getPermission());
    assertEquals(List.of("edit p1 by alice"), projects.ran("edit"));
  }

  @Test
  void unresolvedUserIsRefused() {
    securityService.currentUserId = null;
    // A null user is refused with IllegalArgumentException rather than a denial.
    assertThrows(IllegalArgumentException.class, () -> projects.view("p1"));
    // The expression calls a method securityService lacks, so resolving the user fails the same
    // way and the body never runs.
    assertThrows(IllegalArgumentException.class, () -> projects.unknownUser());
    assertEquals(List.of(), projects.ran("unknown"));
  }

  @Configuration
  static class Beans {
    @Bean
    SecurityService securityService() {
      return new SecurityService();
    }

    @Bean
    Projects projects() {
      return new Projects();
    }
  }

  /** The host's securityService, which @RequiresPermission asks for the current user. */
  static class SecurityService {
    /**
     * Set directly by the tests before each guarded call.
     */
    String currentUserId;

    public String getCurrentUserId() {
      return currentUserId;
    }
  }

  static class Projects {
    private final List<String> ran = new ArrayList<>();

    /**
     * The entry written by edit shows which user passed both guards.
     */
    @Autowired
    private SecurityService securityService;

    @RequiresPermission(domain = "guard", permission = "view", scope = "#projectId")
    public String view(String projectId) {
      ran.add("view " + projectId);
      return "viewed " + projectId;
    }

    @RequiresPermission(domain = "guard", permission = "view", scope = "#projectId")
    @RequiresPermission(domain = "guard", permission = "edit", scope = "#projectId")
    public void edit(String projectId) {
      ran.add("edit " + projectId + " by " + securityService.getCurrentUserId());
    }

    @RequiresPermission(domain = "guard", permission = "view", userIdExpression = "@securityService.noSuchMethod()")
    public void unknownUser() {
      ran.add("unknown");
    }

    /**
     * Filters by prefix, so each test sees only the entries of its own method although all tests
     * share one Projects bean.
     */
    public List<String> ran(String prefix) {
      return ran.stream().filter(entry -> entry.startsWith(prefix)).toList();
    }
  }
}

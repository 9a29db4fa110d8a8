/*
 * Example host application of the permission manager SDK. At start it performs the integrations
 * of example-integrations.json, grants alice the reader role, calls a guarded method as alice and
 * as bob, who has no grant, prints what it got, and exits. See README for the command.
 */
package pmgexample;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnelix.common.annotations.EnablePermissionManager;
import de.ixnelix.pmg.api.annotation.RequiresPermission;
import de.ixnelix.pmg.config.AbstractPermissionManagerConfiguration;
import de.ixnelix.pmg.exception.AccessDeniedException;
import de.ixnelix.pmg.service.PermissionManager;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@SpringBootApplication
@EnablePermissionManager
public class ExampleApplication {

  public static void main(String[] args) {
    // Try-with-resources closes the context when main returns, so the program ends after printing
    // both users instead of staying up.
    try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
      PermissionManager permissionManager = context.getBean(PermissionManager.class);
      SecurityService securityService = context.getBean(SecurityService.class);
      Reports reports = context.getBean(Reports.class);

      // Alice gets only the reader role (the null is the direct permission list) in scope team-1;
      // bob gets no grant, so he is the denied case.
      permissionManager.grantAccess("alice", "reports", null, List.of("reader"), "team-1");
      for (String user : List.of("alice", "bob")) {
        System.out.println("hasAccess(" + user + ", reports, view, team-1): "
            + permissionManager.hasAccess(user, "reports", "view", "team-1"));
        // Must be set before the guarded call: the @RequiresPermission guard on Reports.view asks
        // this bean for the current user.
        securityService.currentUserId = user;
        try {
          System.out.println(user + " calls the guarded method: " + reports.view("team-1"));
        } catch (AccessDeniedException e) {
          // The exception reports what failed; the scope is team-1, evaluated from the team
          // argument.
          System.out.println(user + " calls the guarded method: denied " + e.getPermission()
              + " in " + e.getDomain() + ", scope " + e.getScope());
        }
      }
    }
  }

  @Component("securityService")
  static class SecurityService {
    /**
     * Package-private so main can set it directly; it holds one user at a time.
     */
    String currentUserId;

    public String getCurrentUserId() {
      return currentUserId;
    }
  }

  @Component
  static class Reports {
    /**
     * #team takes the scope from the argument named team, so view("team-1") is checked in scope
     * team-1 and the body runs only if that check passes.
     */
    @RequiresPermission(domain = "reports", permission = "view", scope = "#team")
    public String view(String team) {
      return "the reports of " + team;
    }
  }

  /**
   * As a component it is built at start-up with the three beans its base needs, and the base
   * performs the integrations of the file named below.
   */
  @Component
  static class ExampleIntegrations extends AbstractPermissionManagerConfiguration {
    ExampleIntegrations(PermissionManager manager, ResourceLoader loader, ObjectMapper mapper) {
      super(manager, loader, mapper);
    }

    @Override
    protected String getIntegrationsJsonPath() {
      // Resolved through the ResourceLoader; a file absent from the classpath makes start-up fail
      // with a FileNotFoundException cause.
      return "classpath:example-integrations.json";
    }
  }
}

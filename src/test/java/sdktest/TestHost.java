package sdktest;

import de.ixnelix.common.annotations.EnablePermissionManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import pmgstub.PermissionManagerServiceStub;

/**
 * The host application of the tests, outside de.ixnelix. The stand-in of the permission manager
 * service is started once, on a free port, for all tests.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnablePermissionManager
public class TestHost {

  public static final String URL = startStandIn();

  private static String startStandIn() {
    try {
      return "http://localhost:" + PermissionManagerServiceStub.start(0).getAddress().getPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Starts an application of this host and the given beans against the stand-in. */
  public static ConfigurableApplicationContext run(Class<?>... beans) {
    return new SpringApplicationBuilder(TestHost.class).sources(beans)
        .properties("permission-manager.url=" + URL).run();
  }
}

package sdktest;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that run in a context of TestHost: points the SDK at the stand-in. Declared
 * once here, so the tests with the same context configuration share one context.
 */
abstract class StandInTest {

  @DynamicPropertySource
  static void url(DynamicPropertyRegistry registry) {
    registry.add("permission-manager.url", () -> TestHost.URL);
  }
}

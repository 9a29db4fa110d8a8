package de.ixnelix.pmg.service.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.service.PermissionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/** Abstract base class for permission manager configuration. */
public abstract class AbstractPermissionManagerConfiguration {

  private static final Logger log =
      LoggerFactory.getLogger(AbstractPermissionManagerConfiguration.class);

  private final PermissionManager permissionManager;
  private final ResourceLoader resourceLoader;
  private final ObjectMapper objectMapper;

  /**
   * Override this to return Integration objects programmatically. If null is returned, the
   * framework will fall back to loading from JSON file.
   *
   * @return list of integrations or null
   */
  protected List<Integration<?>> getIntegrations() {
    // Returning null triggers the JSON fallback. Returning an empty list skips JSON and leads to
    // "No integrations to perform".
    return null;
  }

  /**
   * Override this to specify path to JSON file. Only used if getIntegrations() returns null.
   * Example: "classpath:config/integrations.json"
   *
   * @return resource location or null
   */
  protected String getIntegrationsJsonPath() {
    // When this returns null and getIntegrations() also returns null, startup performs no
    // integrations.
    return null;
  }

  /**
   * Load integrations from JSON file.
   * 
   * @param path resource location
   * @return list of integrations
   * @throws IOException if file cannot be read or parsed
   */
  protected List<Integration<?>> loadIntegrationsFromJson(String path) throws IOException {
    Resource resource = resourceLoader.getResource(path);
    // The stream is closed even if parsing fails. A resource that does not exist throws here and
    // aborts startup.
    try (InputStream inputStream = resource.getInputStream()) {
      // The anonymous TypeReference keeps the full generic type, so Jackson builds Integration
      // elements rather than plain maps.
      return objectMapper.readValue(inputStream, new TypeReference<List<Integration<?>>>() {});
    }
  }

  /**
   * Runs once the application has started, after all beans are ready.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void performIntegrationsOnStartup() {
    try {
      // Try programmatic first
      List<Integration<?>> integrations = getIntegrations();

      // Fallback to JSON
      if (integrations == null) {
        String jsonPath = getIntegrationsJsonPath();
        if (jsonPath != null) {
          integrations = loadIntegrationsFromJson(jsonPath);
        }
      }

      if (integrations != null && !integrations.isEmpty()) {
        log.info("Performing {} integrations on startup", integrations.size());
        permissionManager.performIntegration(integrations);
        log.info("Successfully performed integrations");
      } else {
        log.info("No integrations to perform");
      }
    } catch (Exception e) {
      log.error("Failed to perform integrations on startup", e);
      // The error is rethrown rather than swallowed, so a failed integration is not hidden behind
      // the earlier log line.
      throw new RuntimeException("Failed to perform integrations on startup", e);
    }
  }

  public AbstractPermissionManagerConfiguration(
      final PermissionManager permissionManager,
      final ResourceLoader resourceLoader,
      final ObjectMapper objectMapper) {
    this.permissionManager = permissionManager;
    this.resourceLoader = resourceLoader;
    this.objectMapper = objectMapper;
  }
}

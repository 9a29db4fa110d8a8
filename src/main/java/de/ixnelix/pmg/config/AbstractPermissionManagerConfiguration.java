package de.ixnelix.pmg.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.service.PermissionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Abstract base class for Permission Manager configuration.
 * Handles automatic performing of integrations on application startup.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractPermissionManagerConfiguration {

    /**
     * These are set through the Lombok-generated three-argument constructor, so subclasses must
     * pass all three to super.
     */
    @Autowired
    private final PermissionManager permissionManager;

    @Autowired
    private final ResourceLoader resourceLoader;

    @Autowired
    private final ObjectMapper objectMapper;

    /**
     * Override this method to provide integrations programmatically.
     * Return null to use JSON file instead.
     *
     * @return list of integrations or null to use JSON file
     */
    protected List<Integration<?>> getIntegrations() {
        // Any non-null return wins, including an empty list. In that case the JSON path is never
        // read and nothing is performed.
        return null;
    }

    /**
     * Override this method to provide a path to a JSON file containing integrations.
     * Return null to use programmatic integrations instead.
     *
     * @return resource path to the JSON file or null
     */
    protected String getIntegrationsJsonPath() {
        // Only consulted when getIntegrations() returns null.
        return null;
    }

    /**
     * Loads integrations from a JSON resource.
     * @param path The resource path to the JSON file
     * @return List of integrations loaded from the file
     */
    protected List<Integration<?>> loadIntegrationsFromJson(String path) throws IOException {
        // The path is resolved by the ResourceLoader, so prefixes such as "classpath:" apply. A
        // missing resource fails when the stream is opened.
        Resource resource = resourceLoader.getResource(path);
        try (InputStream inputStream = resource.getInputStream()) {
            // TypeReference keeps the generic element type, which a plain List.class would lose.
            return objectMapper.readValue(inputStream, new TypeReference<List<Integration<?>>>() {});
        }
    }

    /**
     * Listens for application ready event and performs configured integrations.
     * @throws RuntimeException if integration performing fails
     */
    @EventListener(ApplicationReadyEvent.class)
    public void performIntegrationsOnStartup() {
        // Every failure, including IOException from reading JSON, is logged and rethrown
        // unchecked, so the exception leaves the startup listener.
        try {
            List<Integration<?>> integrationsToPerform = getIntegrations();

            if (integrationsToPerform == null) {
                String jsonPath = getIntegrationsJsonPath();
                if (jsonPath != null) {
                    integrationsToPerform = loadIntegrationsFromJson(jsonPath);
                }
            }

            // An empty list is skipped here because performIntegration rejects empty lists.
            if (integrationsToPerform != null && !integrationsToPerform.isEmpty()) {
                log.info("Performing {} integrations on startup", integrationsToPerform.size());
                permissionManager.performIntegration(integrationsToPerform);
                log.info("Successfully performed integrations");
            } else {
                log.info("No integrations to perform");
            }
        } catch (Exception e) {
            log.error("Failed to perform integrations on startup", e);
            throw new RuntimeException("Failed to perform integrations on startup", e);
        }
    }
}

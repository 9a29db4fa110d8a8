package de.ixnelix.pmg.exception;

import de.ixnelix.pmg.api.model.integration.Integration;

import java.util.List;

/**
 * Exception thrown when integration of domains, permissions, or roles fails.
 * Contains the integrations that were being performed.
 */
public class IntegrationFailedException extends PermissionManagerException {
    /**
     * PermissionManager passes the whole submitted list, not just the entries that failed. The
     * list is stored by reference.
     */
    private final List<Integration<?>> failedIntegrations;

    /**
     * Creates a new integration failure exception with the given message.
     *
     * @param message            detailed error message
     * @param failedIntegrations list of the integrations that failed
     */
    public IntegrationFailedException(String message, List<Integration<?>> failedIntegrations) {
        super(message);
        this.failedIntegrations = failedIntegrations;
    }

    /**
     * Creates a new integration failure exception with a cause and message.
     *
     * @param message            detailed error message
     * @param failedIntegrations list of the integrations that failed
     * @param cause              the underlying cause of this exception
     */
    public IntegrationFailedException(String message, List<Integration<?>> failedIntegrations, Throwable cause) {
        super(message, cause);
        this.failedIntegrations = failedIntegrations;
    }

    /**
     * @return list of the integrations that failed to integrate
     */
    public List<Integration<?>> getFailedIntegrations() {
        // Returns the stored reference, so changes to the caller's list are visible here.
        return failedIntegrations;
    }
}

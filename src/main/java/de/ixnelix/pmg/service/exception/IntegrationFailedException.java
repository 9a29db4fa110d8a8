/*
 * Signals that an integration run failed, keeping the integrations that failed next to the message
 * and an optional cause, which is passed up to the parent exception.
 */
package de.ixnelix.pmg.service.exception;

import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.exception.PermissionManagerException;

import java.util.List;

/**
 * Exception thrown when an integration operation fails. Contains the list of integrations that
 * failed.
 */
public class IntegrationFailedException extends PermissionManagerException {

  private final List<Integration<?>> failedIntegrations;

  public IntegrationFailedException(String message, List<Integration<?>> failedIntegrations) {
    super(message);
    // The list reference is stored as given, without a copy or a null check, so later changes to
    // the caller's list show through getFailedIntegrations.
    this.failedIntegrations = failedIntegrations;
  }

  public IntegrationFailedException(
      String message, List<Integration<?>> failedIntegrations, Throwable cause) {
    super(message, cause);
    this.failedIntegrations = failedIntegrations;
  }

  public List<Integration<?>> getFailedIntegrations() {
    return failedIntegrations;
  }
}

/*
 * Signals a failed authorization check and carries its context: the user id, domain, permission
 * and scope, each set once in the constructor and read back through plain getters. The two
 * constructors differ only in whether a cause is handed to the parent exception.
 */
package de.ixnelix.pmg.service.exception;

import de.ixnelix.pmg.exception.PermissionManagerException;

/**
 * Exception thrown when authorization fails. Contains information about the user, domain,
 * permission, and scope that caused the failure.
 */
public class AccessDeniedException extends PermissionManagerException {

  private final String userId;
  private final String domain;
  private final String permission;
  private final String scope;

  public AccessDeniedException(
      String message, String userId, String domain, String permission, String scope) {
    super(message);
    this.userId = userId;
    this.domain = domain;
    this.permission = permission;
    this.scope = scope;
  }

  public AccessDeniedException(
      String message,
      String userId,
      String domain,
      String permission,
      String scope,
      Throwable cause) {
    // Passing the cause up keeps the underlying failure in the stack trace, while the four context
    // fields are filled the same way as in the constructor without a cause.
    super(message, cause);
    this.userId = userId;
    this.domain = domain;
    this.permission = permission;
    this.scope = scope;
  }

  public String getUserId() {
    return userId;
  }

  public String getDomain() {
    return domain;
  }

  public String getPermission() {
    return permission;
  }

  public String getScope() {
    return scope;
  }
}

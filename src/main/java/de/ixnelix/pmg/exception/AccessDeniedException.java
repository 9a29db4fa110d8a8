package de.ixnelix.pmg.exception;

/**
 * Exception thrown when access is denied based on permission checks.
 * Contains details about the access attempt that was denied.
 */
public class AccessDeniedException extends PermissionManagerException {
    /**
     * Set only in the constructors. None are checked, so any of them may be null.
     */
    private final String userId;
    private final String domain;
    private final String permission;
    private final String scope;

    /**
     * Creates a new access denial exception with the given details.
     *
     * @param message    detailed error message
     * @param userId     ID of the user who was denied access
     * @param domain     domain where access was attempted
     * @param permission permission that was denied
     * @param scope      scope where access was denied
     */
    public AccessDeniedException(String message, String userId, String domain, String permission, String scope) {
        // The detail fields are not added to the message. Callers must include them in the message
        // themselves if they want them shown.
        super(message);
        this.userId = userId;
        this.domain = domain;
        this.permission = permission;
        this.scope = scope;
    }

    /**
     * Creates a new access denial exception with a cause and details.
     *
     * @param message    detailed error message
     * @param userId     ID of the user who was denied access
     * @param domain     domain where access was attempted
     * @param permission permission that was denied
     * @param scope      scope where access was denied
     * @param cause      the underlying cause of this exception
     */
    public AccessDeniedException(String message, String userId, String domain, String permission, String scope, Throwable cause) {
        // Same as above, but it keeps the underlying cause for stack traces.
        super(message, cause);
        this.userId = userId;
        this.domain = domain;
        this.permission = permission;
        this.scope = scope;
    }

    /**
     * @return ID of the user who was denied access
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return domain where access was attempted
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return permission that was denied
     */
    public String getPermission() {
        return permission;
    }

    /**
     * @return scope where access was denied
     */
    public String getScope() {
        return scope;
    }
}

package de.ixnelix.pmg.exception;

/**
 * Exception thrown when a permission request is invalid or the permission service refuses it.
 * The message names the problem, the details explain it.
 */
public class InvalidPermissionRequestException extends PermissionManagerException {
    private final String details;

    /**
     * @param message detailed error message
     * @param details what made the request invalid
     */
    public InvalidPermissionRequestException(String message, String details) {
        super(message);
        this.details = details;
    }

    /**
     * @param message detailed error message
     * @param details what made the request fail
     * @param cause   the underlying cause of this exception
     */
    public InvalidPermissionRequestException(String message, String details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }

    /**
     * @return what made the request invalid or fail
     */
    public String getDetails() {
        return details;
    }
}

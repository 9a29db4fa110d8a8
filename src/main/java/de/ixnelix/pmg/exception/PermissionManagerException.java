package de.ixnelix.pmg.exception;

/**
 * Base of the exceptions the permission manager SDK throws. It is unchecked, so callers catch it
 * only where they can act on it.
 */
public class PermissionManagerException extends RuntimeException {

    /**
     * @param message detailed error message
     */
    public PermissionManagerException(String message) {
        super(message);
    }

    /**
     * @param message detailed error message
     * @param cause   the underlying cause of this exception
     */
    public PermissionManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}

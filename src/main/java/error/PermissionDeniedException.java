/*
 * A checked exception that holds just a message and passes it unchanged to Exception.
 */
package error;

public final class PermissionDeniedException extends Exception {
    public PermissionDeniedException(String message) {
        super(message);
    }
}

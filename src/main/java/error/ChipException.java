/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package error;

public final class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}

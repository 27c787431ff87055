/*
 * Checked module exception mirroring Exception's four constructors.
 */
package tech.cynebex.safez.exception;

public class SafezException extends Exception{
    public SafezException() {
    }

    public SafezException(String message) {
        super(message);
    }

    public SafezException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Message defaults to the cause's toString when the cause is non-null.
     */
    public SafezException(Throwable cause) {
        super(cause);
    }
}

/*
 * Stand-in for the host platform's KDBizException (not the real one), written from this project's callers.
 * An unchecked business error with a message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception whose constructors each empty the stack trace right after the superclass
 * fills it, so a thrown instance carries a message and cause but no frames.
 */
package br.com.meldaria.util.exception;

@SuppressWarnings("serial")
public class SafeException extends RuntimeException {

    public SafeException() {
        super();
        cleanStackTrace();
    }

    public SafeException(String message) {
        super(message);
        cleanStackTrace();
    }

    public SafeException(Throwable cause) {
        super(cause);
        cleanStackTrace();
    }

    public SafeException(String message, Throwable cause) {
        super(message, cause);
        cleanStackTrace();
    }

    private void cleanStackTrace() {
        StackTraceElement[] stack = new StackTraceElement[0];
        setStackTrace(stack);
    }

}

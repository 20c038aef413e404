package br.com.meldaria.jape;

/**
 * Unchecked failure of the persistence layer.
 */
public class PersistenceError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceError(String message) {
        super(message);
    }

    /**
     * Always throws: an Error or RuntimeException as it is, anything else wrapped in a
     * PersistenceError carrying its message.
     */
    public static void throwMe(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        PersistenceError error = new PersistenceError(t == null ? null : t.getMessage());
        error.initCause(t);
        throw error;
    }
}

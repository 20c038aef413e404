package br.com.meldaria.jape;

/**
 * Checked failure of the persistence layer.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Always throws: a PersistenceException, RuntimeException or Error as it is, anything else
     * wrapped.
     */
    public static void throwMe(Throwable t) throws PersistenceException {
        if (t instanceof PersistenceException) throw (PersistenceException) t;
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new PersistenceException(t);
    }
}

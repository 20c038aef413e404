/*
 * Holds a value built on the first get, using double-checked locking on a volatile field so
 * concurrent callers share one instance; reset clears it so the next get builds again.
 */
package br.com.meldaria.util.concurrent;

import br.com.meldaria.util.exception.SafeException;

public class LazyReference<T> {
	private volatile T value;
	private Class<T> clazz;
	
	public LazyReference(Class<T> clazz) {
		this.clazz = clazz;
	}
	
	public static <T> LazyReference<T> build(Class<T> c) {
		return new LazyReference<T>(c);
	}
	
	public void reset() {
		synchronized (this) {
			value = null;
		}
	}
	
	public T get() {
		T localCopy = value;
		
		if (localCopy == null) {
			synchronized (this) {
				localCopy = value;
				if (localCopy == null) {
					try {
						// On failure the value stays null, so a later get retries; SafeException
						// passes through unchanged and other exceptions are wrapped.
						localCopy = value = create();
					} catch (SafeException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		
		return localCopy;
	}
	
	protected T create() throws Exception {
		return clazz.newInstance();
	}
	
}

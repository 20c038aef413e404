package br.com.meldaria.util.function;

/** A Runnable whose run may throw E. */
@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable>
{
	void run() throws E;
}

package br.com.meldaria.util.function;

/** A Supplier whose get may throw E. */
@FunctionalInterface
public interface ThrowableSupplier<T, E extends Throwable>
{
	T get() throws E;
}

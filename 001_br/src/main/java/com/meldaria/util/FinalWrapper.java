package com.meldaria.util;

/** Holds a value that an anonymous class may set and its creator reads back. */
public class FinalWrapper<T> {
	private T wrapperReference;

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
}

package com.meldaria.util;

import java.util.IdentityHashMap;
import java.util.Map;

/** Walks a throwable and its causes. */
public class ExceptionIterator {
	public interface CauseIterator {
		/** true stops the walk at this cause. */
		boolean onNextCause(Throwable cause);
	}

	/** The first of t and its causes the iterator accepts; t itself when none is accepted. */
	public static Throwable iterate(Throwable t, CauseIterator iterator) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable cause = t; cause != null && seen.put(cause, Boolean.TRUE) == null; cause = cause.getCause()) {
			if (iterator.onNextCause(cause)) {
				return cause;
			}
		}
		return t;
	}
}

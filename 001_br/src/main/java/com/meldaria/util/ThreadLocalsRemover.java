package com.meldaria.util;

import java.util.HashMap;

/** Thread-local cleaning for pooled threads. */
public class ThreadLocalsRemover {
	/** The map kind thread-local holders create, so their contents can be told apart and cleared. */
	public static class CleanableMap extends HashMap {
		private static final long serialVersionUID = 1L;
	}
}

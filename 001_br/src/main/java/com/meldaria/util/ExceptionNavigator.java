package com.meldaria.util;

/** Reads messages along a cause chain. */
public class ExceptionNavigator {
	/** The message of the deepest cause whose message is not blank; null when there is none. */
	public static String getLastNotEmptyMessage(Throwable t) {
		final FinalWrapper<String> last = new FinalWrapper<String>();
		ExceptionIterator.iterate(t, new ExceptionIterator.CauseIterator() {
			public boolean onNextCause(Throwable cause) {
				if (!StringUtils.isEmpty(cause.getMessage())) {
					last.setWrapperReference(cause.getMessage());
				}
				return false;
			}
		});
		return last.getWrapperReference();
	}
}

/*
 * Supplies the unchecked exception that SASComm throws when resourceOpened is refused with no
 * instance, plus d, which maps each string literal of SASComm and SASCommLogJson to its runtime
 * value.
 */
package br.com.meldaria.sascomm;

public class SASCommGeneralException extends RuntimeException {
	/**
	 * Stack frame 1 is d's caller, so its class name plus method name is the key and moving a call
	 * changes the result. Characters run from last to first, in pairs that share one key
	 * character, the first with firstMask and the second with secondMask. For a five-character
	 * input and a two-character key: 4 and 3 use key[1], 2 and 1 use key[0], 0 uses key[1].
	 */
	public static String d(String startKey) {
		StackTraceElement lastStackTraceElement = new CloneNotSupportedException().getStackTrace()[1];
		String caller = new StringBuffer(lastStackTraceElement.getClassName())
				.append(lastStackTraceElement.getMethodName()).toString();
		int callerLen = caller.length() - 1;
		int unused = (4 << 3) ^ 1;
		int keyLen = startKey.length();
		char[] output = new char[keyLen];
		int secondXor = (5 << 4) ^ (2 ^ 5);
		int firstXor = 1 << 3;
		int secondMask = secondXor;
		int firstMask = firstXor;
		int callerIndex = callerLen;
		int callerStartLen = callerLen;
		int keyIndex = keyLen - 1;
		String callerStart = caller;
		while (keyIndex >= 0) {
			int outIndex = keyIndex;
			int xoredFirst = startKey.charAt(keyIndex) ^ callerStart.charAt(callerIndex);
			keyIndex--;
			output[outIndex] = (char) (firstMask ^ xoredFirst);
			if (keyIndex < 0) {
				break;
			}
			int outIndex2 = keyIndex;
			char xoredSecond = (char) (secondMask ^ (startKey.charAt(keyIndex) ^ callerStart.charAt(callerIndex)));
			output[outIndex2] = xoredSecond;
			keyIndex--;
			callerIndex--;
			// wrap around the caller key once it is exhausted
			if (callerIndex < 0) {
				callerIndex = callerStartLen;
			}
		}
		return new String(output);
	}

	public SASCommGeneralException(String message) {
		super(message);
	}
}

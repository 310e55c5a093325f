/*
 * Builds a String from the chars from start up to, but not including, end.
 */
package unnamed;

final class CharStrings {
	static String fromChars(char[] data, int start, int end) {
		return new String(data, start, end - start);
	}
}

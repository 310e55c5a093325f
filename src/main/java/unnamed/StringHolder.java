/*
 * Mutable holder for one string; the byte constructor argument is ignored.
 */
package unnamed;

final class StringHolder {
	String text;

	StringHolder(byte ignored) {
		this();
	}

	private StringHolder() {
	}
}

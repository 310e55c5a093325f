package unnamed;

/**
 * Writes chars into a CharWriter's buffer: CharWriter.appendTo reserves two chars at its end and
 * passes the buffer and that index to writeChars.
 */
public abstract class CharWritable {

	/**
	 * Writes two chars at buf[pos] and buf[pos + 1]. This base writes none; subclasses that carry
	 * chars override it.
	 */
	void writeChars(final char[] buf, final int pos) {
	}
}

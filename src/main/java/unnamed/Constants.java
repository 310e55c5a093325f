package unnamed;

/**
 * shared byte constants
 */
public final class Constants {
	/**
	 * an empty byte array
	 * <p/>
	 */
	public static final byte[] empty = new byte[]{};

	static {
		// as usual, HTTP delimiter
		byte[] crlf = new byte[]{(byte) '\r', (byte) '\n'};
	}
}

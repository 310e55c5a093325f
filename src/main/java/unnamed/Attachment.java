/*
 * Abstract attachment contract, plus a static check for text containing the fixed media host
 * prefix; Message2 uses both.
 */
package unnamed;

public abstract class Attachment {
	public static boolean isLocalMediaUrl(String text) {
		if (text == null) {
			return false;
		}

		return text.contains("http://media.example/");
	}

	public abstract String getUrl();

	public abstract byte[] getBytes();

	public abstract byte[] getLocalBytes();

	public abstract boolean isStoredLocally();

	public abstract String getFileName();
}

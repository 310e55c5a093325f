package unnamed;

import java.nio.charset.Charset;

public final class XmlEscaper {
	static {
		canEncodeDefault();
		Charset.forName("UTF-8");
	}

	public static String escape(final String text) {
		return escapeHtml(text);
	}

	/**
	 * Escapes the five markup characters and keeps tab, LF and CR as they are. Other chars below a
	 * space become hex references, so char 1 becomes "&#x1;". Null input returns null.
	 */
	public static String escapeHtml(final String text) {
		if (text == null) {
			return null;
		}
		final int length = text.length();
		// Twice the input length is reserved so that some entity expansion fits without regrowth.
		final StringBuilder target = new StringBuilder(length << 1);
		for (int i = 0; i < length; ++i) {
			final char c = text.charAt(i);
			switch (c) {
			case 34: {
				target.append("&quot;");
				break;
			}
			case 38: {
				target.append("&amp;");
				break;
			}
			case 39: {
				target.append("&#x27;");
				break;
			}
			case 60: {
				target.append("&lt;");
				break;
			}
			case 62: {
				target.append("&gt;");
				break;
			}
			case 9:
			case 10:
			case 13: {
				target.append(c);
				break;
			}
			default: {
				if (c < ' ') {
					target.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
					break;
				}
				target.append(c);
				break;
			}
			}
		}
		return target.toString();
	}

	private static boolean canEncodeDefault() {
		try {
			"".getBytes(Charset.defaultCharset());
			return true;
		} catch (Error e) {
			return false;
		}
	}
}

/*
 * An IOException with a message; noop does nothing.
 */
package unnamed;

import java.io.IOException;

public final class XmlIOException extends IOException {

	XmlIOException(String message) {
		super(message);
	}

	public static void noop() {
	}

}

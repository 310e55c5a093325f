package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * A run of character data, entities already resolved.
 */
public final class XmlText {
	private final String text;

	XmlText(final String text) {
		this.text = text;
	}

	/**
	 * Writes the text as it is, unescaped.
	 */
	public void writeTo(final Writer writer) throws IOException {
		writer.write(text);
	}
}

package unnamed;

import java.io.IOException;

/**
 * Malformed XML. position counts the chars read before the fault (for a duplicate attribute, the
 * index in its start tag); code tells the fault: 1 unexpected char, 2 duplicate attribute,
 * 3 end tag not matching the open element, 4 unknown entity.
 */
public final class XmlParseException extends IOException {
	final int position;
	final byte code;

	XmlParseException(final int position, final byte code) {
		super("XML error " + code + " at " + position);
		this.position = position;
		this.code = code;
	}
}

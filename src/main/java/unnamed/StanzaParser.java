package unnamed;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Reads one XML document from a string into an XmlElement tree.
 */
public final class StanzaParser {

	private StanzaParser() {
	}

	/**
	 * Returns the root element. Each element's text is all its direct text joined. Malformed XML,
	 * or a string that ends before the root element closes, throws an IOException.
	 */
	public static XmlElement parse(final String xml) throws IOException {
		final TreeBuilder builder = new TreeBuilder();
		try {
			new XmlParser(builder).parse(xml.toCharArray());
		} catch (final HandlerException e) {
			throw new IOException(e.getException());
		}
		if (builder.root == null || builder.current != null) {
			throw new ParseStateException(builder.root == null ? ParserState.NOT_STARTED : ParserState.PARSING_CONTENT, (byte) 0);
		}
		return builder.root;
	}

	private static final class TreeBuilder implements XmlHandler {
		XmlElement root;
		XmlElement current;

		@Override
		public void onStartTag(final XmlStartTag tag) {
			// "ses:session" gives prefix "ses" and name "session".
			final String name = tag.getName();
			final int colon = name.indexOf(':');
			final XmlElement element = new XmlElement(name.substring(colon + 1), colon < 0 ? null : name.substring(0, colon), current);
			for (int i = 0; i < tag.getAttributeCount(); ++i) {
				element.attributes.put(tag.getAttributeName(i), tag.getAttributeValue(i));
			}
			if (current == null) {
				root = element;
			} else {
				current.children.add(element);
			}
			current = element;
		}

		@Override
		public void onEndTag() {
			current = current.parent;
		}

		@Override
		public void onText(final XmlText text) throws IOException {
			final StringWriter run = new StringWriter();
			text.writeTo(run);
			current.text = current.text == null ? run.toString() : current.text + run;
		}
	}
}

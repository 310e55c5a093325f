package unnamed;

/**
 * A start tag read by XmlParser. The name and the attributes are spans of one char array: each
 * SpanTable entry holds an attribute's name from start to end and its value from end to offset.
 */
public final class XmlStartTag {
	private final char[] data;
	private final int nameLength;
	private final SpanTable attributes;

	XmlStartTag(final char[] data, final int nameLength, final SpanTable attributes) {
		this.data = data;
		this.nameLength = nameLength;
		this.attributes = attributes;
	}

	/**
	 * The qualified name, prefix included, e.g. "stream:features".
	 */
	public String getName() {
		return new String(data, 0, nameLength);
	}

	public int getAttributeCount() {
		return attributes.size;
	}

	public String getAttributeName(final int i) {
		return new String(data, attributes.getStart(i), attributes.getEnd(i) - attributes.getStart(i));
	}

	public String getAttributeValue(final int i) {
		return new String(data, attributes.getEnd(i), attributes.getOffset(i) - attributes.getEnd(i));
	}
}

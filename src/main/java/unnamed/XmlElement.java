package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable XML element of a stanza: a name with an optional prefix, attributes in insertion order,
 * child elements and the element's own text. toString gives the element as escaped XML.
 */
public final class XmlElement {
	public final String name;
	public final String prefix;
	public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	public final List<XmlElement> children = new ArrayList<XmlElement>();
	public String text;
	public XmlElement parent;

	public XmlElement(final String name, final String prefix, final XmlElement parent) {
		this.name = name;
		this.prefix = prefix;
		this.parent = parent;
	}

	/**
	 * An element holding only text; a null text gives an empty element.
	 */
	public static XmlElement create(final String name, final String text) {
		final XmlElement element = new XmlElement(name, null, null);
		element.text = text;
		return element;
	}

	public static XmlElement create(final String name, final double value) {
		return create(name, String.valueOf(value));
	}

	public static XmlElement create(final String name, final float value) {
		return create(name, String.valueOf(value));
	}

	public static XmlElement textElement(final String name, final String text) {
		return create(name, text);
	}

	/**
	 * The flag is written as the text "true" or "false".
	 */
	public static XmlElement createFlag(final String name, final boolean value) {
		return create(name, String.valueOf(value));
	}

	public void addChild(final XmlElement child) {
		child.parent = this;
		children.add(child);
	}

	/**
	 * The first child with the given name, or null.
	 */
	public XmlElement getChild(final String name) {
		for (final XmlElement child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public List<XmlElement> getChildren(final String name) {
		final List<XmlElement> found = new ArrayList<XmlElement>();
		for (final XmlElement child : children) {
			if (child.name.equals(name)) {
				found.add(child);
			}
		}
		return found;
	}

	public XmlElement getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * The text of the first child with the given name; null when there is no such child.
	 */
	public String getChildText(final String name) {
		final XmlElement child = getChild(name);
		return child == null ? null : child.text;
	}

	public String childText(final String name) {
		return getChildText(name);
	}

	/**
	 * The value of the named attribute, or null.
	 */
	public String getValue(final String name) {
		return attributes.get(name);
	}

	/**
	 * The namespace bound to this element's prefix (the default namespace without a prefix), looked
	 * up on this element and then its ancestors; null when none declares it.
	 */
	public String getNamespace() {
		final String key = prefix == null ? "xmlns" : "xmlns:" + prefix;
		for (XmlElement element = this; element != null; element = element.parent) {
			final String namespace = element.attributes.get(key);
			if (namespace != null) {
				return namespace;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder xml = new StringBuilder();
		writeTo(new XmlEscapingWriter(xml, (byte) 0));
		return xml.toString();
	}

	/**
	 * Attributes with a null value are left out. The text comes before the children.
	 */
	private void writeTo(final XmlEscapingWriter writer) {
		final String tag = prefix == null ? name : prefix + ':' + name;
		writer.startTag(tag);
		for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
			if (attribute.getValue() != null) {
				writer.attribute(attribute.getKey(), attribute.getValue());
			}
		}
		if (text != null) {
			writer.write(text);
		}
		for (final XmlElement child : children) {
			child.writeTo(writer);
		}
		writer.endTag(tag);
	}
}

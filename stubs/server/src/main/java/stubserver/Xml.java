// Part of the stand-in for the app's own backend (see Backend): stanzas are read and written with
// the app's own XmlElement and StanzaParser.
package stubserver;

import java.io.IOException;
import java.util.List;

import unnamed.StanzaParser;
import unnamed.XmlElement;

/** Short ways to build and read stanzas. */
final class Xml {
	private Xml() {
	}

	/** An element "name" or "prefix:name" with attribute name/value pairs; null values are left out. */
	static XmlElement el(String qname, String... attributes) {
		int colon = qname.indexOf(':');
		XmlElement element = new XmlElement(qname.substring(colon + 1), colon < 0 ? null : qname.substring(0, colon), null);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				element.attributes.put(attributes[i], attributes[i + 1]);
			}
		}
		return element;
	}

	static XmlElement text(String qname, String text, String... attributes) {
		XmlElement element = el(qname, attributes);
		element.text = text;
		return element;
	}

	/** Adds the child and returns it. */
	static XmlElement add(XmlElement parent, XmlElement child) {
		parent.addChild(child);
		return child;
	}

	/** Adds the element to the list and returns it. */
	static XmlElement add(List<XmlElement> list, XmlElement element) {
		list.add(element);
		return element;
	}

	/** The top-level elements of a frame (a frame may hold more than one). */
	static List<XmlElement> parseAll(String text) throws IOException {
		return StanzaParser.parse("<frame>" + text.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</frame>").children;
	}

	static XmlElement parse(String text) throws IOException {
		return StanzaParser.parse(text.replaceFirst("^\\s*<\\?xml[^>]*\\?>", ""));
	}

	static String attr(XmlElement element, String name) {
		return element == null ? null : element.attributes.get(name);
	}

	static String childText(XmlElement element, String name) {
		XmlElement child = element == null ? null : element.getChild(name);
		return child == null ? null : child.text == null ? "" : child.text.trim();
	}

	static boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
	}
}

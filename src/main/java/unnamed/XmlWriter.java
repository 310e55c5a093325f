package unnamed;

import java.io.Writer;

/**
 * Writer of XML markup: text written through it is escaped, tags and attributes are added with
 * startTag, attribute and endTag.
 */
public abstract class XmlWriter extends Writer {

	protected XmlWriter(final Object lock) {
		super(lock);
	}

	public abstract void startTag(String tag);

	public abstract void attribute(String name, String value);

	public abstract void endTag(String tag);
}

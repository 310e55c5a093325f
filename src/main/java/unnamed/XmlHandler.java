package unnamed;

import java.io.IOException;

/**
 * Receives what XmlParser reads, in document order. An exception thrown here reaches the caller
 * of XmlParser.parse inside a HandlerException.
 */
public interface XmlHandler {
	void onStartTag(XmlStartTag tag) throws IOException;

	void onEndTag() throws IOException;

	void onText(XmlText text) throws IOException;
}

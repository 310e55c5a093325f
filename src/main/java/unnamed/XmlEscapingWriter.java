/*
 * Writes XML into a caller's StringBuilder, escaping text and attribute values and leaving tag and
 * attribute names as given. A start tag stays open after startTag so that attribute can add to it,
 * and the next text, start tag or end tag writes its closing '>'. For example, startTag("a"),
 * attribute("x", "1\"2"), write("b<c"), endTag("a") produce <a x="1&quot;2">b&lt;c</a>.
 */
package unnamed;

public final class XmlEscapingWriter extends XmlWriter {

    private XmlEscapingWriter(StringBuilder b) {
        super(b);
        bufferRef = b;
        _xmlNewline = DEFAULT_NEWLINE;
    }

    public XmlEscapingWriter(StringBuilder b, byte marker) {
        this(b);
    }

    private StringBuilder bufferRef;
    private final String _xmlNewline;
    /**
     * True from startTag until the next write, startTag or endTag; attribute throws
     * IllegalStateException while it is false.
     */
    private boolean inTag;
    /**
     * Set only while an attribute value is escaped, so tab, LF and CR become numeric references
     * there but pass through in text.
     */
    private boolean inAttribute;

    @Override
    public final void write(char[] b, int off, int len) {
        // An empty write leaves an open start tag open, so attributes may still follow.
        if (len != 0) {
            if (inTag) {
                endOpenElementStart();
            }
            do {
                char c = b[off++];
                escape(c);
            } while (--len > 0);
        }
    }

    @Override
    public final void write(String str) {
        int len = str.length();
        if (len != 0) {
            if (inTag) {
                endOpenElementStart();
            }
            escape(str, 0, len);
        }
    }

    @Override
    public final void write(String str, int offset, int count) {
        if (count != 0) {
            if (inTag) {
                endOpenElementStart();
            }
            escape(str, offset, count);
        }
    }

    /**
     * Escapes one char at a time, so each half of a surrogate pair is copied unchanged.
     */
    private final void escape(String str, int offset, int count) {
        int end = offset + count;
        for (int i = offset; i < end; i++) {
            escape(str.charAt(i));
        }
    }

    /**
     * The five markup characters become entity references. Inside attribute values, tab, LF and CR
     * become numeric references so XML attribute-value normalization does not turn them into
     * spaces. Other chars below 0x20 become upper-case hex references, e.g. 0x1B -> "&#x1B;".
     */
    private final void escape(char c) {
        switch (c) {
            case 60:
                appendRaw("&lt;");
                return;
            case 62:
                appendRaw("&gt;");
                return;
            case 39:
                appendRaw("&#x27;");
                return;
            case 38:
                appendRaw("&amp;");
                return;
            case 34:
                appendRaw("&quot;");
                return;
            case 9:
                if (inAttribute) {
                    appendRaw("&#9;");
                } else {
                    writeChar('\t');
                }
                return;
            case 10:
                if (inAttribute) {
                    appendRaw("&#10;");
                } else {
                    // A newline in text is written as _xmlNewline, which is always "\n" here.
                    appendRaw(_xmlNewline);
                }
                return;
            case 13:
                if (inAttribute) {
                    appendRaw("&#13;");
                } else {
                    writeChar('\r');
                }
                return;
            default:
                if (c < ' ') {
                    appendRaw("&#x");
                    appendRaw(Integer.toHexString(c).toUpperCase());
                    writeChar(';');
                    return;
                }
                writeChar(c);
                return;
        }
    }


    @Override
    public final void startTag(String tag) {
        if (inTag) {
            endOpenElementStart();
        }
        writeChar('<');
        appendRaw(tag);
        inTag = true;
    }

    private void endOpenElementStart() {
        inTag = false;
        writeChar('>');
    }

    @Override
    public final void attribute(String name, String value) {
        if (inTag) {
            writeChar(' ');
            appendRaw(name);
            writeChar('=');
            writeChar('"');
            inAttribute = true;
            escape(value, 0, value.length());
            inAttribute = false;
            writeChar('"');
        } else {
            throw new IllegalStateException("attribute outside of start-tag");
        }
    }

    @Override
    public final void endTag(String tag) {
        // An element with no content is closed as <a></a>, never as a self-closing tag.
        if (inTag) {
            inTag = false;
            writeChar('>');
        }
        writeChar('<');
        writeChar('/');
        appendRaw(tag);
        writeChar('>');
    }

    @Override
    public final void flush() {
    }

    @Override
    public final void close() {
        // After close, every write and tag method throws NullPointerException because the buffer
        // is gone.
        bufferRef = null;
    }

    private final void writeChar(char c) {
        bufferRef.append(c);
    }


    private void appendRaw(String val) {
        bufferRef.append(val);
    }

    private static final String DEFAULT_NEWLINE = "\n";
}

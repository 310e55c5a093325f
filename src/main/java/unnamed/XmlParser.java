package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Push parser for XML that arrives in pieces, such as a stream read from a socket. parse takes
 * each piece as it comes and keeps its place between calls, so a piece may end anywhere: inside a
 * tag, an attribute or an entity. Start tags, end tags and text go to the XmlHandler; the XML
 * declaration, processing instructions and comments are skipped, CDATA sections become text.
 * DOCTYPE is not supported. Text is delivered when the next markup begins.
 */
public final class XmlParser {
	// Where the next char falls.
	private static final int TEXT = 0, LT = 1, START_NAME = 2, IN_TAG = 3, ATTR_NAME = 4,
			ATTR_EQ = 5, ATTR_QUOTE = 6, ATTR_VALUE = 7, AFTER_ATTR = 8, EMPTY_END = 9,
			END_NAME = 10, END_WS = 11, ENTITY = 12, PI = 13, PI_END = 14, BANG = 15,
			COMMENT_START = 16, COMMENT = 17, COMMENT_DASH = 18, COMMENT_END = 19,
			CDATA_OPEN = 20, CDATA = 21, CDATA_BRACKET = 22, CDATA_END = 23;

	private final XmlHandler handler;
	private final EntityRegistry entities = new EntityRegistry();
	/** Names of the open elements, innermost last. */
	private final List<String> open = new ArrayList<String>();
	private final CharWriter text = new CharWriter();
	/** The tag being read: its name, then each attribute's name and value. */
	private final CharWriter tag = new CharWriter();
	private SpanTable spans = new SpanTable();
	private final StringBuilder entity = new StringBuilder();
	private ParserState state = ParserState.NOT_STARTED;
	private int mode = TEXT;
	/** The mode an entity returns to: TEXT or ATTR_VALUE. */
	private int entityReturn;
	private int nameLength;
	private int attributeStart;
	private int attributeNameEnd;
	private char quote;
	/** Chars of "CDATA[" matched so far. */
	private int matched;
	/** Chars read so far, over all pieces. */
	private int position;

	public XmlParser(final XmlHandler handler) {
		this.handler = handler;
		entities.register("lt", "<", (byte) 0);
		entities.register("gt", ">", (byte) 0);
		entities.register("amp", "&", (byte) 0);
		entities.register("quot", "\"", (byte) 0);
		entities.register("apos", "'", (byte) 0);
	}

	/**
	 * Malformed XML throws XmlParseException, content outside the root element (other than
	 * whitespace) ParseStateException; the parser is of no further use after either. An exception
	 * from the handler comes wrapped in a HandlerException.
	 */
	public void parse(final char[] chunk) throws IOException, HandlerException {
		for (final char c : chunk) {
			step(c);
			++position;
		}
	}

	private void step(final char c) throws IOException, HandlerException {
		switch (mode) {
		case TEXT:
			if (c == '<') {
				if (text.length > 0) {
					final XmlText run = new XmlText(text.toString());
					text.length = 0;
					deliver(null, run);
				}
				mode = LT;
			} else if (c == '&') {
				entityReturn = TEXT;
				mode = ENTITY;
			} else {
				appendText(c);
			}
			return;
		case LT:
			if (c == '/') {
				mode = END_NAME;
			} else if (c == '?') {
				mode = PI;
			} else if (c == '!') {
				mode = BANG;
			} else if (isNameChar(c) && c != '-' && c != '.' && !Character.isDigit(c)) {
				tag.append(c);
				mode = START_NAME;
			} else {
				throw new XmlParseException(position, (byte) 1);
			}
			return;
		case START_NAME:
			if (isNameChar(c)) {
				tag.append(c);
			} else {
				nameLength = tag.length;
				inTag(c);
			}
			return;
		case AFTER_ATTR:
			// Attributes are separated by whitespace.
			if (isNameChar(c)) {
				throw new XmlParseException(position, (byte) 1);
			}
			inTag(c);
			return;
		case IN_TAG:
			inTag(c);
			return;
		case ATTR_NAME:
			if (isNameChar(c)) {
				tag.append(c);
				return;
			}
			attributeNameEnd = tag.length;
			mode = ATTR_EQ;
			// falls through
		case ATTR_EQ:
			if (c == '=') {
				mode = ATTR_QUOTE;
			} else if (!isWhitespace(c)) {
				throw new XmlParseException(position, (byte) 1);
			}
			return;
		case ATTR_QUOTE:
			if (c == '"' || c == '\'') {
				quote = c;
				mode = ATTR_VALUE;
			} else if (!isWhitespace(c)) {
				throw new XmlParseException(position, (byte) 1);
			}
			return;
		case ATTR_VALUE:
			if (c == quote) {
				spans.add(attributeStart, attributeNameEnd, tag.length, 0, false);
				mode = AFTER_ATTR;
			} else if (c == '&') {
				entityReturn = ATTR_VALUE;
				mode = ENTITY;
			} else if (c == '<') {
				throw new XmlParseException(position, (byte) 1);
			} else {
				// Attribute-value normalization: a literal tab or line break reads as a space.
				tag.append(isWhitespace(c) ? ' ' : c);
			}
			return;
		case EMPTY_END:
			if (c != '>') {
				throw new XmlParseException(position, (byte) 1);
			}
			startTag();
			endTag(open.get(open.size() - 1));
			return;
		case END_NAME:
			if (isNameChar(c)) {
				tag.append(c);
				return;
			}
			mode = END_WS;
			// falls through
		case END_WS:
			if (c == '>') {
				final String name = tag.toString();
				tag.length = 0;
				endTag(name);
			} else if (!isWhitespace(c)) {
				throw new XmlParseException(position, (byte) 1);
			}
			return;
		case ENTITY:
			if (c == ';') {
				mode = entityReturn;
				resolveEntity();
			} else if (isNameChar(c) || c == '#') {
				entity.append(c);
			} else {
				throw new XmlParseException(position, (byte) 4);
			}
			return;
		case PI:
			if (c == '?') {
				mode = PI_END;
			}
			return;
		case PI_END:
			mode = c == '>' ? TEXT : c == '?' ? PI_END : PI;
			return;
		case BANG:
			if (c == '-') {
				mode = COMMENT_START;
			} else if (c == '[') {
				matched = 0;
				mode = CDATA_OPEN;
			} else {
				throw new XmlParseException(position, (byte) 1);
			}
			return;
		case COMMENT_START:
			if (c != '-') {
				throw new XmlParseException(position, (byte) 1);
			}
			mode = COMMENT;
			return;
		case COMMENT:
			if (c == '-') {
				mode = COMMENT_DASH;
			}
			return;
		case COMMENT_DASH:
			mode = c == '-' ? COMMENT_END : COMMENT;
			return;
		case COMMENT_END:
			mode = c == '>' ? TEXT : c == '-' ? COMMENT_END : COMMENT;
			return;
		case CDATA_OPEN:
			if (c != "CDATA[".charAt(matched)) {
				throw new XmlParseException(position, (byte) 1);
			}
			if (++matched == 6) {
				if (state != ParserState.PARSING_CONTENT) {
					throw new ParseStateException(state, (byte) 0);
				}
				state = ParserState.PARSING_CDATA;
				mode = CDATA;
			}
			return;
		case CDATA:
			if (c == ']') {
				mode = CDATA_BRACKET;
			} else {
				text.append(c);
			}
			return;
		case CDATA_BRACKET:
			if (c == ']') {
				mode = CDATA_END;
			} else {
				text.append(']');
				text.append(c);
				mode = CDATA;
			}
			return;
		default: // CDATA_END, after "]]"
			if (c == '>') {
				state = ParserState.PARSING_CONTENT;
				mode = TEXT;
			} else if (c == ']') {
				text.append(']');
			} else {
				text.append(']');
				text.append(']');
				text.append(c);
				mode = CDATA;
			}
		}
	}

	/**
	 * Inside a start tag, after its name or an attribute.
	 */
	private void inTag(final char c) throws IOException, HandlerException {
		if (c == '>') {
			startTag();
		} else if (c == '/') {
			mode = EMPTY_END;
		} else if (isNameChar(c)) {
			attributeStart = tag.length;
			tag.append(c);
			mode = ATTR_NAME;
		} else if (isWhitespace(c)) {
			mode = IN_TAG;
		} else {
			throw new XmlParseException(position, (byte) 1);
		}
	}

	private void startTag() throws IOException, HandlerException {
		// Only one root element.
		if (state == ParserState.PARSING_MISC) {
			throw new ParseStateException(state, (byte) 0);
		}
		state = ParserState.PARSING_CONTENT;
		final char[] data = tag.toString().toCharArray();
		spans.checkDuplicates(data);
		final XmlStartTag start = new XmlStartTag(data, nameLength, spans);
		tag.length = 0;
		spans = new SpanTable();
		mode = TEXT;
		open.add(start.getName());
		deliver(start, null);
	}

	private void endTag(final String name) throws IOException, HandlerException {
		if (open.isEmpty() || !open.remove(open.size() - 1).equals(name)) {
			throw new XmlParseException(position, (byte) 3);
		}
		if (open.isEmpty()) {
			state = ParserState.PARSING_MISC;
		}
		mode = TEXT;
		deliver(null, null);
	}

	private void resolveEntity() throws IOException {
		final String name = entity.toString();
		entity.setLength(0);
		final String value;
		if (name.startsWith("#")) {
			try {
				value = new String(Character.toChars(name.startsWith("#x")
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
			} catch (final IllegalArgumentException e) {
				throw new XmlParseException(position, (byte) 4);
			}
		} else {
			final RegistryEntry known = entities.byName.get(name);
			if (known == null) {
				throw new XmlParseException(position, (byte) 4);
			}
			value = known.value;
		}
		for (int i = 0; i < value.length(); ++i) {
			if (mode == TEXT) {
				appendText(value.charAt(i));
			} else {
				tag.append(value.charAt(i));
			}
		}
	}

	/**
	 * Outside the root element only whitespace may stand, and it is dropped.
	 */
	private void appendText(final char c) throws ParseStateException {
		if (state == ParserState.PARSING_CONTENT) {
			text.append(c);
		} else if (!isWhitespace(c)) {
			throw new ParseStateException(state, (byte) 0);
		}
	}

	private void deliver(final XmlStartTag start, final XmlText run) throws HandlerException {
		try {
			if (start != null) {
				handler.onStartTag(start);
			} else if (run != null) {
				handler.onText(run);
			} else {
				handler.onEndTag();
			}
		} catch (final Exception e) {
			throw new HandlerException(e);
		}
	}

	private static boolean isWhitespace(final char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private static boolean isNameChar(final char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.' || c > 0x7F;
	}
}

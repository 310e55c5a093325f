/*
 * An IOException that carries a ParserState; the byte argument is ignored.
 */
package unnamed;

import java.io.IOException;

final class ParseStateException extends IOException {
	final ParserState state;

	ParseStateException(final ParserState state, final byte ignored) {
		this(state);
	}

	private ParseStateException(final ParserState state) {
		this.state = state;
	}
}

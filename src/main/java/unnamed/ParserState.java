/*
 * Names the stages of parsing, from not started to finished.
 */
package unnamed;

enum ParserState {
	NOT_STARTED,
	PARSING_DECLS,
	PARSING_IGNORE_SECTION,
	PARSING_CONTENT,
	PARSING_CDATA,
	PARSING_MISC,
	FINISHED
}

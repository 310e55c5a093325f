/*
 * Chat kinds; Message2 persists the ordinal under "br", so order matters.
 */
package unnamed;

enum ChatType {
	OnetoOne,
	Group;
}

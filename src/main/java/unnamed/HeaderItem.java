/*
 * Empty marker object that the adapter draws as a section header.
 */
package unnamed;

final class HeaderItem {
}

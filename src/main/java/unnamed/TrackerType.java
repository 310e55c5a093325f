/*
 * Kinds of event tracker transport: HTTP or XMPP.
 */
package unnamed;

public enum TrackerType {
	HTTP,
	XMPP
}

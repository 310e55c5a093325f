/*
 * Kinds of contact point; declaration order sets ContactPoint's sort order.
 */
package unnamed;

public enum ContactPointType {

	GUID, Jid, Facebook, Phone, Email
}

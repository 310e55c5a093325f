package unnamed;

/**
 * The Enum ProtocolType.
 */
enum ProtocolType {
	/**
	 * Written by ordinal under "ba"; create depends on this order.
	 */
	Base,
	Xmpp,
	SMS,
	Sip,
	Location,
	Error;
}

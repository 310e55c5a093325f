package unnamed;

/**
 * Message directions and kinds; ordinals are persisted under "be", so order matters.
 */
public enum MessageType {
	MessageTypeIncoming,
	MessageTypeOutgoing,
	MessageTypeInfo,
	MessageTypeError;
}

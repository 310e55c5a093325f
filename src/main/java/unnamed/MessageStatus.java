package unnamed;

/**
 * Delivery states; ordinals are persisted under "bs", so reordering changes how stored data reads
 * back.
 */
public enum MessageStatus {
	MessageStatusUnknown,
	MessageStatusSending,
	MessageStatusSent,
	MessageStatusDelivered,
	MessageStatusFailed;
}

package unnamed;

/**
 * One voicemail of the vm-list push: duration is in seconds, -1 when the server gave none, and
 * resourceUrl is where its audio is fetched.
 */
public final class VoicemailItem {
	public String id;
	public long timestamp;
	public String from;
	public String callerName;
	public int duration;
	public boolean unread;
	public String resourceUrl;
	public boolean synced;
}

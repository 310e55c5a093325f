/*
 * Plain mutable record of one voicemail entry's fields, with no behaviour.
 */
package unnamed;

public final class VoicemailEntry {
	public long timestamp;
	public boolean unread;
	public boolean downloadable;
	public String from;
	public String label;
	public int duration;
	public String messageId;
	public String remoteName;
}

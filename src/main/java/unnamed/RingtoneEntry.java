package unnamed;

/**
 * Row of the ringtone picker: a tone's label, the uri stored when it is picked, and whether it is
 * the current choice.
 */
public final class RingtoneEntry {
	public final String label;
	public final String uri;
	public boolean checked;

	public RingtoneEntry(String label, String uri, boolean checked) {
		this.label = label;
		this.uri = uri;
		this.checked = checked;
	}
}

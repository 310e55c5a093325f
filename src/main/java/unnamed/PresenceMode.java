/*
 * Presence states, each with a numeric priority and a show value; Available sends no show value,
 * and Invisible reuses "dnd".
 */
package unnamed;

public enum PresenceMode {

	Offline(0, "unavailable"),
	DnD(1, "dnd"),
	ExtendedAway(2, "xa"),
	Away(3, "away"),
	Available(4, null),
	Chat(5, "chat"),
	Subscribe(-1, "subscribe"),
	Invisible(-4096, "dnd"),
	None(-8224, "none");
	
	public final String show;
	public final int priority;
	private PresenceMode(int aPriority, String aShow) {
		this.priority = aPriority;
		this.show = aShow;
	}

}

/*
 * A row item with no data; its class alone picks the current Wi-Fi row in the blacklist list.
 */
package unnamed;

public final class CurrentWifiItem {

	public CurrentWifiItem() {
	
	}
	
	public CurrentWifiItem(byte os) {
		this();
	}
	
}

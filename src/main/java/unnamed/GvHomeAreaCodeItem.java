/*
 * A row item with no data; its class alone picks the home area code row.
 */
package unnamed;

public final class GvHomeAreaCodeItem {
	
	private GvHomeAreaCodeItem() { };
	
	public GvHomeAreaCodeItem(byte os) {
		this();
	}
}

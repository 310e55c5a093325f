/*
 * A row item with no data; its class alone picks the home country row.
 */
package unnamed;

public final class GvHomeCountryItem {
	
	private GvHomeCountryItem() { };
	
	public GvHomeCountryItem(byte os) {
		this();
	}
}

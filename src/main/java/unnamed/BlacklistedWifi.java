/*
 * Holds one blacklisted SSID as a row item for the blacklist list.
 */
package unnamed;

public final class BlacklistedWifi {
	  
	public BlacklistedWifi(String ssid) {

		super();
		this.ssid = ssid;
	}
	public String ssid;

}

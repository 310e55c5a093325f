package unnamed;

import java.io.Serializable;

/** Expiration stamps and signature data for premium use of the app. */
public final class Expirations implements Serializable {
	public int premiumExpiry;
	public int noAdsExpiry;
	public int supportExpiry;
	public String deviceId;
	public String marker;
	public String signature;
	public static Expirations empty() {
		Expirations obj = new Expirations();
		obj.supportExpiry = 0;
		obj.noAdsExpiry = 0;
		obj.premiumExpiry = 0;
		obj.deviceId = null;
		obj.marker = null;
		obj.signature = null;
		return obj;
	}
}

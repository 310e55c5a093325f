// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (Google Play services is a device service, not rebuilt). The advertising id is the one the run
// names with -Dgms.advertising.id=<id>, otherwise a UUID made from the app's package name, so it
// stays the same from run to run; limit-ad-tracking is off.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/** Reads the device's advertising id. */
public final class AdvertisingIdClient {

	/** The advertising id and whether the user limits ad tracking. */
	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		String id = System.getProperty("gms.advertising.id");
		if (id == null) {
			id = UUID.nameUUIDFromBytes(context.getPackageName().getBytes(Charset.forName("UTF-8"))).toString();
		}
		return new Info(id, false);
	}
}

/*
 * Maps the phone's current mobile network type to a localized label from string resources, falling
 * back to the unknown-mobile label when the type isn't listed or the telephony service can't be
 * read.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elderix.intandroid.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkTypeName {
	private static final Logger log = LoggerFactory.getLogger(NetworkTypeName.class);
	
	private NetworkTypeName() {
	}
	
	public static final String getNetworkName(final Context context) {
		int id;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The grouping follows this table: HSPA gives mobile_3g, GPRS gives mobile_1g, and
			// EHRPD and HSPAP get the 4G label; any type not listed, including ones added in newer
			// platform versions, falls to default.
			switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				id = R.string.mobile_1g;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				id = R.string.mobile_cdma;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				id = R.string.mobile_4g;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				id = R.string.mobile_lte;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				id = R.string.mobile_3g;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				id = R.string.mobile_2g;
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				id = R.string.mobile_unkn_mobile;
			}
		} catch (Exception e) {
			// A null service or any other thrown exception ends in the same unknown label as the
			// default case.
			log.info("Cannot get telephony manager", e);
			return context.getString(R.string.mobile_unkn_mobile);
		}
		return context.getString(id);
	}
}

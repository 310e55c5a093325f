/*
 * Exposes device identifiers: the Android ID, a key joining it with the app id, the IMEI and the
 * carrier name, all read once at class initialization, plus the advertising ID and
 * limit-ad-tracking flag loaded lazily from Google Play services. The telephony reads log any
 * exception and yield null. loadAdvertisingId fills both lazy fields together; failures other than
 * missing Play services leave them null, so a later call tries again.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elderix.intandroid.ElderixApplication;

import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceIds {
    private static final Logger log = LoggerFactory.getLogger(DeviceIds.class);

    public static final String androidId = Settings.Secure.getString(ElderixApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    /**
     * For example, Android ID "abc" and app id "7" give "abc|7"; a null Android ID becomes the
     * text "null".
     */
    public static final String deviceKey = androidId + "|" + AppSettings.getAppId();
    public static final String imei = readImei();
    public static final String carrierName = readCarrierName();
    
    private static String advertisingId;
    private static Boolean limitAdTracking;
    
    private static String readImei() {
		String imei = null;
		
		try {
			TelephonyManager tm = (TelephonyManager) ElderixApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a null service or a denied permission, is logged and leaves
			// the value null.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			log.info("Cannot get imei", e);
		}
		
		return imei;
    }
    
    private static String readCarrierName() {
		String carrierName = null;
		
		try {
			TelephonyManager tm = (TelephonyManager) ElderixApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getNetworkOperatorName();
		} catch (Exception e) {
			log.info("Cannot get carrier name", e);
		}
		
		return carrierName;
    }
	
	public static String getAdvertisingId() {
		// The second check under the class lock keeps concurrent first calls from loading twice;
		// after a retryable failure the field stays null and the next call loads again.
		if (advertisingId == null) {
			synchronized (DeviceIds.class) {
				if (advertisingId == null) {
					loadAdvertisingId();
				}
			}
		}
		return advertisingId;
	}
	
	public static boolean isLimitAdTrackingEnabled() {
		// A null flag means no load has succeeded yet; until one does the result is false.
		if (limitAdTracking == null) {
			loadAdvertisingId();
		}
		return limitAdTracking != null && limitAdTracking;
	}
	
	private static void loadAdvertisingId() {
		AdvertisingIdClient.Info adInfo;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ElderixApplication.getAppContext());
		} catch (IOException e) {
			log.info("error getting idfa", e);
			return;
		} catch (GooglePlayServicesNotAvailableException e) {
			// Missing Play services is treated as final: an empty ID and a false flag are stored,
			// so later calls don't retry.
			advertisingId = "";
			limitAdTracking = false;
			log.info("error getting idfa", e);
			return;
		} catch (IllegalStateException e) {
			log.info("error getting idfa", e);
			return;
		} catch (GooglePlayServicesRepairableException e) {
			log.info("error getting idfa", e);
			return;
		}
		advertisingId = adInfo.getId();
		limitAdTracking = adInfo.isLimitAdTrackingEnabled();
	}
}

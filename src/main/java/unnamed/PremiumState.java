/*
 * Tracks premium, no-ads and support entitlements from a cached Expirations record whose integer
 * stamps are seconds converted to milliseconds by ActivityThemer. Records arrive through
 * parseExpirations, which saves them and can show a toast, or through refreshExpirations and
 * applyExpirations, which read preferences. persistExpirations then notifies listeners of the
 * change through MessageDispatcher. startExpiryChecks runs an hourly timer that warns of coming
 * expiries and notifies listeners again when any status flag flips. A pending purchase token or
 * the local override keeps the user out of the free tier, and flushPendingToken sends the token
 * through the Google account's PurchaseReporter.
 */
package unnamed;

import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class PremiumState {
	private static final Logger LOG = LoggerFactory.getLogger(PremiumState.class);

	public static final PremiumState instance = new PremiumState();

	/**
	 * Null means no record is held; currentExpirations substitutes zero stamps so the getters
	 * still return values.
	 */
	private Expirations cachedExpirations;
	private Timer expiryTimer;
	/**
	 * localOverride and pendingToken affect only isFreeTier.
	 */
	private boolean localOverride;
	private String pendingToken;
	
	/**
	 * These three flags are a snapshot that the expiry timer compares against fresh values to
	 * detect a change.
	 */
	boolean premiumActive;
	boolean adsBlocked;
	boolean supportActive;

	/**
	 * Set by the constructor's listener so the next notifying apply shows no toast; applyAndNotify
	 * clears it after one use.
	 */
	boolean suppressToast = false;
	
	private static String getAccountToken() {
		return findGoogleAccountId();
	}
	
	public final long getPremiumExpiry(){ return ActivityThemer.appleSecondsToMillis((double) currentExpirations().premiumExpiry); }
	private long getSupportExpiry() { return ActivityThemer.appleSecondsToMillis((double) currentExpirations().supportExpiry); }
	public final long getNoAdsExpiry() { return ActivityThemer.appleSecondsToMillis((double) currentExpirations().noAdsExpiry); }
	
	public final int getPremiumStamp(){ return currentExpirations().premiumExpiry; }
	public final int getSupportStamp() { return currentExpirations().supportExpiry; }
	public final int getNoAdsStamp() { return currentExpirations().noAdsExpiry; }
	
	public final String getSignature() { return currentExpirations().signature; }
	/**
	 * Returns the cached record itself when there is one; otherwise it builds a new zeroed record
	 * on each call, so writes to that record are lost.
	 */
	private Expirations currentExpirations(){
		Expirations out;
		if (cachedExpirations != null){
			out = cachedExpirations;
		}
		else {
			out = new Expirations();
			out.noAdsExpiry = 0;
			out.supportExpiry = 0;
			out.premiumExpiry = 0;
			out.marker = null;
			out.deviceId = null;
			out.signature = null;
		}
		return out;
	}
	
	/**
	 * Builds newline-separated key=value lines such as "q=s". t is fakeTime converted to seconds
	 * and truncated. e is 0 when nothing is cached. Any quality other than Standard or HighQuality
	 * returns null and discards what was built.
	 */
	public final String buildStatusPayload(String deviceId, long fakeTime, AudioQuality quality){
		final AppSettings settings = AppSettings.instance;
		final StringBuilder sb = new StringBuilder();
		
		sb.append("v=").append(settings.getAppVersionName()).append('\n');
		sb.append("t=").append((long) ActivityThemer.millisToAppleSeconds(fakeTime)).append('\n');
		sb.append("d=").append(deviceId).append('\n');
		sb.append("e=").append(cachedExpirations != null ? currentExpirations().premiumExpiry : 0).append('\n');
		sb.append("m=").append(getAccountToken()).append('\n');
		
		final String location = GeoLocator.getLocation();
		if (!StringUtils.isEmpty(location))
			sb.append("g=").append(location).append('\n');

		char code = 0;
		switch (quality){
		case Standard: code = 's'; break;
		case HighQuality: code = 'h'; break;
		default: return null;
		}
		sb.append("q=").append(code).append('\n');

        // The pe line is omitted rather than written as false.
        if (settings.isCompressPhotos())
        	sb.append("pe=true\n");

		sb.append("hw=").append(settings.getDeviceInfo()).append('\n');
		sb.append("os=").append(AppSettings.getOsInfo()).append('\n');
		
		return sb.toString();
	}
	
	/**
	 * New tktn accounts follow the hosted-route setting. Otherwise ads show when there is no
	 * record or when now is strictly past the no-ads expiry.
	 */
	public final boolean shouldShowAds(){
		if (AppSettings.instance.isNewTktnAccount())
			return UserSettings.instance.isHostedRoute();

		return cachedExpirations == null 
				|| System.currentTimeMillis() > ActivityThemer.appleSecondsToMillis((double) cachedExpirations.noAdsExpiry);
	}
	
	public static boolean adsAllowed() {
		if (AppSettings.instance.isNewTktnAccount())
			return UserSettings.instance.isHostedNumber();

		return true;
	}
	
	public final boolean isPremium() { return isPremiumActive(); }
	
	public final boolean isSupporter(){
		return cachedExpirations != null
				&& System.currentTimeMillis() < ActivityThemer.appleSecondsToMillis((double) cachedExpirations.supportExpiry);
	}
	
	/**
	 * A new tktn account always counts as premium, whatever its stamps are.
	 */
	public final boolean isPremiumActive(){
		if (AppSettings.instance.isNewTktnAccount())
			return true;

		return cachedExpirations != null
				&& System.currentTimeMillis() < ActivityThemer.appleSecondsToMillis((double) cachedExpirations.premiumExpiry);
	}
	
	public final String getMarker(){
		return cachedExpirations == null ? null : cachedExpirations.marker;
	}
	
	/**
	 * Returns the key of the first Google account in account-manager order, or null when there is
	 * none.
	 */
	public static String findGoogleAccountId() {
		String accountKey = null;
		for (Account2 acc : AccountManager2.INSTANCE.getAccounts()) {
			if (acc.getType() == AccountType.Google) {
				accountKey = acc.getKey();
				break;
			}
		}
		return accountKey;
	}
	
	/**
	 * Clears the cache, saves an empty bundle and notifies listeners, so both memory and stored
	 * settings lose the entitlements.
	 */
	public final void clearExpirations() {
		LOG.info("no more expirations");
		cachedExpirations = null;
		LOG.info("erasing expirations");
		AppSettings.instance.saveSettingsBundle(Expirations.empty());
		persistExpirations();
	}
	
	/** Returns Expirations from the preferences data, or if any required values are
	 * missing, null.
	 * Required: deviceId, marker, signature. */
	private static Expirations readExpirations(Map<String,?> data) {
		final Expirations candidate = new Expirations();
		candidate.deviceId = (String) data.get("wsh.y.hr");
		candidate.marker = (String) data.get("shn.n.dmnd");
		candidate.signature = (String) data.get("swm.fsh.bwl");
		
		if (candidate.deviceId == null || candidate.marker == null || candidate.signature == null) {
			return null;
		}
		else {
			// Once the three strings are present, these stamp keys must hold Integer values.
			candidate.premiumExpiry = (Integer) data.get("hr.cms.sn");
			candidate.noAdsExpiry = (Integer) data.get("mchl.mbll");
			candidate.supportExpiry = (Integer) data.get("sk.nd.dstr");
			return candidate;
		}
	}
	
	/** Reads expiration values from system preferences and copies them into the account's
	 * connection settings (the record has no place for the marker).
	 *  */
	public final void applyExpirations(CallHistoryRecord account) {
		final Map<String, ?> data = AppSettings.getPreferences().getAll();
		final Expirations readin = readExpirations(data);
		// A null read is applied too and clears the cache, without a toast or a notification.
		applyAndNotify(readin, false);
		if (readin == null) {
			// Disabling leaves the other pCheck fields with their previous values.
			account.pCheckEnabled = false;
		}
		else {
			account.pCheckEx = readin.premiumExpiry;
			account.pCheckNo = readin.noAdsExpiry;
			account.pCheckSu = readin.supportExpiry;
			account.pCheckDe = readin.deviceId;
			account.pCheckSi = readin.signature;
			account.pCheckEnabled = true;
		}
	}
	
	/**
	 * Unlike applyExpirations, this method leaves the cache untouched when the stored record is
	 * incomplete.
	 */
	public final void refreshExpirations() {
		final Map<String, ?> data = AppSettings.getPreferences().getAll();
		final Expirations candidate = readExpirations(data);
		if (candidate != null) {
			applyAndNotify(candidate, false);
			persistExpirations();
		}
	}
	
	/** Apply the Expirations candidate data to this instance.
	 * If notifyUser is true, the application will display a message to the user, if suitably changed. */
	private void applyAndNotify(Expirations candidate, boolean notifyUser) {
		final int NO_MESSAGE = 0;
		// The cache is replaced first so the status checks below read the new record.
		cachedExpirations = candidate;
		if (notifyUser){
			String what = null;
			int which = NO_MESSAGE;
			persistExpirations();
			final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
			String expires = null;

			// The first active entitlement wins, in the order premium, then no-ads, then
			// supporter. An expiry more than 30 years away gives the permanent message with an
			// empty date. A nearer one gives the received message with a medium date, so premium
			// expiring next month shows that date.
			if (isPremiumActive()){
				which = R.string.premium_new_permanent;
				what = ElderixApplication.getAppContext().getString(R.string.premium_what_premium);
				expires = format.format(new Date(getPremiumExpiry()));
				if (isFarFuture(getPremiumExpiry())) {
					expires = "";
				}
				else
					which = R.string.premium_new_received;
			}
			else if (!shouldShowAds()){
				which = R.string.premium_new_permanent;
				what = ElderixApplication.getAppContext().getString(R.string.premium_what_noads);
				expires = format.format(new Date(getNoAdsExpiry()));
				if (isFarFuture(getNoAdsExpiry())) {
					expires = "";
				}
				else
					which = R.string.premium_new_received;
			}
			else if (!isSupporter()){
				which = R.string.premium_new_received;
				expires = null;
			}
			else {
				which = R.string.premium_new_permanent;
				what = ElderixApplication.getAppContext().getString(R.string.premium_what_support);
				expires = format.format(new Date(getSupportExpiry()));
				if (isFarFuture(getSupportExpiry())) {
					expires = "";
				}
				else
					which = R.string.premium_new_received;
			}
			final String displayMessage = ElderixApplication.getAppContext().getString(which);

			// A toast needs a message, a date string and a label, and no suppression.
			if (which != NO_MESSAGE & expires!=null & what!=null)
				if (!suppressToast)
					ElderixApplication.showToast(displayMessage.replace("%WHAT%",  what).replace("%DATE%", expires), Toast.LENGTH_SHORT);
			// Cleared after every notifying apply, even when no toast was due.
			suppressToast = false;
		}
	}

	/**
	 * Called after cache or status changes so that listeners on this instance can read the new
	 * state.
	 */
	final void persistExpirations(){
		final String bunch = MessageDispatcher.instance.createBunch();
		MessageDispatcher.instance.notifyAsync(this, "acapaca", bunch);
	}
	

	public final void parseExpirations(Expirations candidate) {
		LOG.info("Save expirations: deviceId={}, marker={}, sign={}",
				new Object[]{candidate.deviceId, candidate.marker, candidate.signature});
		// All-zero stamps remove every entitlement, so the record is cleared instead of saved.
		// Otherwise the renewal marker resets to 0 so both warnings can fire again for the new
		// stamps.
		if (candidate != null
			&& candidate.noAdsExpiry == 0
			&& candidate.premiumExpiry == 0
			&& candidate.supportExpiry == 0) {
			clearExpirations();
		}
		else {
			AppSettings.instance.saveSettingsBundle(candidate);
			AppSettings.instance.setBackgroundRenewal(0);
			applyAndNotify(candidate, true);
		}
	}

	/**
	 * Stamps below 10 never count as expiring. Expiry at 15:00 on the 20th with WEEK moves back to
	 * midnight on the 13th, and the method returns true from then on, including after expiry.
	 */
	private static boolean isExpiringWithin(ExpiryWindow win, int datestamp){
		boolean expiring = false;

		if (datestamp >= 10){
			final Date now = new Date(), exp = new Date(ActivityThemer.appleSecondsToMillis((double) datestamp));

			int period = 0;
			switch (win){
			case TOMORROW: period = 1; break;
			case WEEK: period = 7; break;
			default: break;
			}

			if (period != 0){
				final GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(exp);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.DAY_OF_MONTH, -period);

				expiring = cal.getTime().before(now);
			}
		}

		return expiring;
	}
	
	private void notifyExpiring(ExpiryWindow win){
		// The renewal setting stores the ordinal plus one of the last window warned: WEEK stores 1
		// and TOMORROW stores 2. A week warning is skipped at 1 or 2, a tomorrow warning only at
		// 2, so each window warns at most once until parseExpirations resets the value.
		if (AppSettings.instance.getBackgroundRenewal() >= win.ordinal() + 1)
			return;

		int expiryMessage = 0, itemType = 0;
		switch (win){
		case TOMORROW: expiryMessage = R.string.premium_expires_tomorrow; break;
		case WEEK: expiryMessage = R.string.premium_expires_week; break;
		default: return;
		}

		boolean trigger = false;
		// Only the first expiring entitlement is reported, in the order premium, no-ads, support.
		if (isExpiringWithin(win, currentExpirations().premiumExpiry))
		{ trigger = true; itemType = R.string.premium_what_premium; }
		else if (isExpiringWithin(win, currentExpirations().noAdsExpiry))
		{ trigger = true; itemType = R.string.premium_what_noads; }
		else if (isExpiringWithin(win, currentExpirations().supportExpiry))
		{ trigger = true; itemType = R.string.premium_what_support; }

		if (trigger && expiryMessage > 0 && itemType > 0){
			AppSettings.instance.setBackgroundRenewal(win.ordinal() + 1);
			String itemDescription = ElderixApplication.getAppContext().getString(itemType);
			ElderixApplication.showToast(ElderixApplication.getAppContext().getString(expiryMessage).replace("%WHAT%", itemDescription), Toast.LENGTH_LONG);
		}
	}

	/**
	 * The timer starts only if some entitlement is active now. The first run comes after 10 s,
	 * then one runs every hour. WEEK is checked before TOMORROW, so an entitlement less than a day
	 * from expiry that was never warned gets both toasts in one run.
	 */
	public final void startExpiryChecks(){
		premiumActive = isPremiumActive();
		adsBlocked = !shouldShowAds();
		supportActive = isSupporter();

		if (premiumActive || adsBlocked || supportActive){
			expiryTimer = new Timer();
			expiryTimer.scheduleAtFixedRate(new TimerTask(){
				@Override public final void run() {
					notifyExpiring(ExpiryWindow.WEEK);
					notifyExpiring(ExpiryWindow.TOMORROW);

					// On any flip, listeners are notified and the snapshot is refreshed, so each
					// change is reported once.
					if (premiumActive != isPremiumActive()
						|| adsBlocked != !shouldShowAds()
						|| supportActive != isSupporter()) {
						persistExpirations();
						premiumActive = isPremiumActive();
						adsBlocked = !shouldShowAds();
						supportActive = isSupporter();
					}
				}}, 10000, 60 * 60 * 1000);
		}
	}

	public final void stopExpiryChecks(){
		if (expiryTimer != null){
			expiryTimer.cancel();
			expiryTimer = null;
		}
	}

	/**
	 * Without a Google account the user only sees a toast. Otherwise the data goes to the
	 * PurchaseReporter of that account's session.
	 */
	public static void sendMessage(String data){
		PremiumState status = PremiumState.instance;

		final String gsfKey = PremiumState.findGoogleAccountId();
		if (gsfKey == null)
			ElderixApplication.showToast(ElderixApplication.getAppContext().getString(R.string.premium_needs_google), Toast.LENGTH_SHORT);
		else
			ElderixApplication.getXmppService().findWorld(gsfKey).host.getModule(PurchaseReporter.class).reportCode(data);
	}
	
	/** Returns true if ms lies more than 30 years in the future. */
	public static boolean isFarFuture(long ms) {
		// 365 × 30 days × 86,400 s × 1,000 gives exactly 946,080,000,000 ms; leap days are
		// ignored.
		return ms - System.currentTimeMillis() > 946080000000L; // 30 years
	}
	
	public final boolean isFreeTier() {
		final Expirations ex = currentExpirations();
		// The support stamp plays no part in this check.
		return ex.premiumExpiry <= 0 && ex.noAdsExpiry <= 0 && !localOverride && pendingToken == null;
	}
	
	public final void enableLocalOverride() { localOverride = true; }

	public final void setPendingToken(String token) {
		this.pendingToken = token;
		
		UiThreads.instance.postToUi(new Runnable() {
			@Override
			public void run() {
				MessageDispatcher.instance.notifyAsync(PremiumState.this, "trkrsfgj", MessageDispatcher.instance.createBunch());
			}
		});
	}

	public final String getPendingToken() { return pendingToken; }

	/**
	 * The token is cleared before sending, and the override keeps isFreeTier false afterwards.
	 */
	public final void flushPendingToken() {
		final String token = pendingToken;
		if (token != null) {
			pendingToken = null;
			localOverride = true;
			PremiumState.sendMessage(token);
		}
	}
	
	private PremiumState() {
		// When notified, the listener does nothing until the XMPP service exists and all rosters
		// have loaded. It then suppresses the next toast and has the Google account's
		// PurchaseReporter send device info.
		new EventListener2() {
			@Override
			public void onNotify(KeyValueMap sender, String key) {
				if ((ElderixApplication.getXmppService() == null) ||
						!ContactManager.INSTANCE.isAllRostersLoaded())
					return;
					
				suppressToast = true;
				
				final String gsfKey = PremiumState.findGoogleAccountId();
				final AccountSession w = ElderixApplication.getXmppService().findWorld(gsfKey);
				w.host.getModule(PurchaseReporter.class).sendDeviceInfo();
			}
		};
	}
}

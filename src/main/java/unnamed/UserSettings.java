/*
 * Keeps the user's client-info settings in a string map taken from AppSettings and offers typed
 * readers over it. update copies attributes of a client-info XML element into the map, marks the
 * keys whose values changed, writes the map back to AppSettings, sets the dirty flag and fires a
 * "CI-changed" event. Callers poll isDirty with clearDirty, and isHostedChanged with clearHosted;
 * both marks stay set until cleared. Values are stored as text, so the boolean readers compare
 * against literals such as "true", "false", "inactive" and "hold".
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSettings extends ConnectionEvent<UserSettings> {
	private static final Logger log = LoggerFactory.getLogger(UserSettings.class);
	
	public static final UserSettings instance = new UserSettings();

	/**
	 * The map obtained here is the same object handed back to AppSettings on each update.
	 */
	private Map<String, String> settings = new HashMap<String, String>();
	/**
	 * Marks every name whose value changed since it was last cleared; only hn and hr are read or
	 * cleared here.
	 */
	private final Map<String, Boolean> changed = new HashMap<String, Boolean>();
	private boolean dirty = false;
	private final SettingsMapper mapper = new SettingsMapper();

	public UserSettings() {
		settings = AppSettings.instance.getClientInfo();
	}

	public final void update(final XmlElement ci) {
		// Only "age" is stored under a different key, "a"; a null attribute value removes the key,
		// so each update replaces these fields entirely.
		putSetting("a", ci.attributes.get("age"));
		putSetting("g", ci.attributes.get("g"));
		putSetting("fn", ci.attributes.get("fn"));
		putSetting("ln", ci.attributes.get("ln"));
		putSetting("did", ci.attributes.get("did"));
		putSetting("cdid", ci.attributes.get("cdid"));
		putSetting("tktnid", ci.attributes.get("tktnid"));
		putSetting("tktnguid", ci.attributes.get("tktnguid"));
		putSetting("allow-offerwall", ci.attributes.get("allow-offerwall"));
		putSetting("frw-tml", ci.attributes.get("frw-tml"));
		putSetting("crex", ci.attributes.get("crex"));
		putSetting("main-validated", ci.attributes.get("main-validated"));
		putSetting("fb-validated", ci.attributes.get("fb-validated"));
		putSetting("email-validated", ci.attributes.get("email-validated"));
		putSetting("sms-validated", ci.attributes.get("sms-validated"));

		XmlElement ents = ci.getChild("entts");
		if (ents != null) {
			XmlElement momi = ents.getChild("momi");
			if (momi != null) {
				// only parsed; a malformed value throws NumberFormatException
				Integer.valueOf(momi.text).intValue();
			}
		}
		putSetting("hn", ci.attributes.get("hn"));
		putSetting("hr", ci.attributes.get("hr"));
		putSetting("inb_selected", ci.attributes.get("inb_selected"));
		putSetting("otb_selected", ci.attributes.get("otb_selected"));
		putSetting("buy-phone", ci.attributes.get("buy-phone"));
		putSetting("must-confirm", ci.attributes.get("must-confirm"));
		putSetting("country-code", ci.attributes.get("country-code"));
		String extraServices = ci.attributes.get("extra-services");
		String intlExp = ci.attributes.get("intl-exp");
		String domesticExp = ci.attributes.get("domestic-exp");
		// Without extra-services, the stored extra-services, intl-exp and domestic-exp stay as
		// they were; the expiries are refreshed only for "call-subs".
		if (extraServices != null) {
			putSetting("extra-services", extraServices);
			if (StringUtils.areEqual(extraServices, "call-subs")) {
				putSetting("intl-exp", intlExp);
				putSetting("domestic-exp", domesticExp);
			}
		}
		putSetting("sms-enabled", ci.attributes.get("sms-enabled"));

		AppSettings.instance.setClientInfo(settings);
		// dirty is set on every update, even when no value changed, unlike the per-key marks.
		dirty = true;
		
		try {
			// An IOException from the event is only logged, after the settings have been saved.
			fireEvent("CI-changed", null);
		} catch (IOException e) {
			log.error("ci update", e);
		}
	}
	
	private boolean isChanged(final String name) {
		Boolean v = changed.get(name);
		return v == null ? false : v;
	}

	private void clearChanged(final String name) {
		changed.remove(name);
	}
	
	private void putSetting(final String name, final String value) {
		if (name != null) {
			// A value appearing, disappearing or changing marks the name; an equal value leaves
			// any earlier mark in place.
			if (!StringUtils.areEqual(settings.get(name), value)) {
				changed.put(name, true);
			}
			if (value == null) {
				settings.remove(name);
			} else {
				settings.put(name, value);
			}
		}
	}

	private String getSetting(final String name) {
		return name == null ? null : settings.get(name);
	}

	public final String getGender() {
		return getSetting("g");
	}

	public final String getFirstName() {
		return getSetting("fn");
	}

	public final String getLastName() {
		return getSetting("ln");
	}
	
	public final String getDeviceId() {
		return getSetting("did");
	}
	
	public final String getCustomDeviceId() {
		return getSetting("cdid");
	}
	
	public final String getTktnId() {
		return getSetting("tktnid");
	}
	
	public final String getTktnGuid() {
		return getSetting("tktnguid");
	}
	
	public final String getFrwTml() {
		return getSetting("frw-tml");
	}

	public final boolean isHostedNumber() {
		return StringUtils.areEqual(getSetting("hn"), "true");
	}

	public final boolean isHostedRoute() {
		return StringUtils.areEqual(getSetting("hr"), "true");
	}
	
	public final boolean isHostedChanged() {
		return isChanged("hn") || isChanged("hr");
	}
	
	public final void clearHosted() {
		clearChanged("hn");
		clearChanged("hr");
	}
	
	public final Integer getAge() {
		String age = getSetting("a");
		// A stored age that isn't a number makes Integer.valueOf throw NumberFormatException.
		return age == null ? null : Integer.valueOf(age);
	}
	
	public final boolean isMainValidated() {
		String v = getSetting("main-validated");
		return StringUtils.areEqual(v, "true");
	}
	
	public final boolean isMainInactiveOrHold() {
		String v = getSetting("main-validated");
		// Any other stored value, including none, gives false.
		return StringUtils.areEqual(v, "inactive") || StringUtils.areEqual(v, "hold");
	}
	
	public final boolean isMainOnHold() {
		String v = getSetting("main-validated");
		return StringUtils.areEqual(v, "hold");
	}
	
	public final boolean isEmailNotValidated() {
		String v = getSetting("email-validated");
		return StringUtils.areEqual(v, "false");
	}

	public final boolean isSmsEnabled() {
		String b = getSetting("sms-enabled");
		// A missing value means enabled; a stored value enables SMS only when it is "true".
		return b == null ? true : StringUtils.areEqual(b, "true");
	}
	
	public final boolean isCreditsValid() {
		long now = Calendar.getInstance().getTimeInMillis();
		// True when the expiry is less than the cutoff away: with a 1000 ms cutoff, an expiry 500
		// ms ahead gives true, and a past expiry gives a negative difference and also true.
		return getCreditsExpiration() - now < ServerConfig.INSTANCE.getCreditsExpirationCutoffDuration();
	}
	
	public final Long getCreditsExpiration() {
		final String value = getSetting("crex");
		// without a stored value the expiration defaults to a fixed span from now
		return value != null ? Long.valueOf(value) : Long.valueOf(System.currentTimeMillis() + 3686400000L);
	}
	
	public final boolean isInboundSelected() {
		// A missing value or any text but "false" counts as selected.
		return !StringUtils.areEqual(getSetting("inb_selected"), "false");
	}

	public final boolean isOutboundSelected() {
		return !StringUtils.areEqual(getSetting("otb_selected"), "false");
	}

	public final boolean isBuyingPhone() {
		return StringUtils.areEqual(getSetting("buy-phone"), "true");
	}

	public final boolean isMustConfirm() {
		return StringUtils.areEqual(getSetting("must-confirm"), "true");
	}

	public final String getCountryCode() {
		return getSetting("country-code");
	}
	
	public final String getExtraServices() {
		return getSetting("extra-services");
	}
	
	public final void clearDirty() {
		dirty = false;
	}
	
	public final boolean isDirty() {
		return dirty;
	}
}

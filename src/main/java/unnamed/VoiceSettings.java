/*
 * Voice service settings held as a map of values, which parseSettings types as Boolean, Integer,
 * Long or String, plus a list of phone entries. parseSettings reads a gv-settings element and
 * toStanza writes one back. The typed getters read single keys, so a key must hold the type its
 * getter casts to. copyFrom replaces the map from another instance and then announces the change
 * through fireEvent.
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceSettings extends  BaseEntity<VoiceSettings> {

	private static final Logger log;
	private Map<String, Object> settings = new HashMap();
	private List<DialogBuilders> phoneEntries = new ArrayList();
	public boolean enabled;
	
	static {
		log = LoggerFactory.getLogger(VoiceSettings.class);
	}

	public VoiceSettings() {
		this.enabled = false;

	}

	public final XmlElement toStanza() {
		XmlElement voiceSettings = new XmlElement("gv-settings", null, null);
		// One child per setting, in HashMap order rather than parse order, with each value's
		// toString as its text.
		for (String child : this.settings.keySet()) {
			Object value = settings.get(child);
    		XmlElement c = new XmlElement(child, null, null);
    		c.text = value.toString();

    		voiceSettings.addChild(c);
    	}

		XmlElement phones = new XmlElement("availablePhones", null, null);

		// Each phone entry adds one element built by DialogBuilders.buildPhoneElement().
		for (Object mPhoneEntries: this.phoneEntries) {
			phones.addChild(DialogBuilders.buildPhoneElement());
		}

		
		voiceSettings.addChild(phones);

		return voiceSettings;
	}

	public final void copyFrom(VoiceSettings other) {
		// Only the settings map is replaced; phone entries and enabled keep their values, and an
		// IOException from the event is logged rather than thrown.
		this.settings.clear();
		this.settings.putAll(other.settings);

		try {
			fireEvent("GVSettings-changed", null);
		} catch (IOException e) {
			log.error("Failed to notify of settings all changed", e);
		}
	}

	private Object getSetting(String key) {
		return this.settings.get(key);
	}

	public final String[] getAvailableFwdPhoneLabels() {
		String[] result = null;
		Object labels = getSetting("availableFwdPhoneLabels");

		// A comma-separated value yields an array, an all-digit one too; a missing value yields null.
		if (labels != null) {
			result = labels.toString().split(",");
		}
		return result;
	}

	public final String[] getAvailableFwdPhones() {
		String[] result = null;
		Object phones = getSetting("availableFwdPhones");

		if (phones != null) {
			result = phones.toString().split(",");
		}

		return result;
	}

	public final String getStringSetting(String key) {
		Object value = getSetting(key);
		String result = value == null ? null : value.toString();

		return result;
	}

	public final boolean getBooleanSetting(String key) {
		Object value = getSetting(key);
		// A missing key reads as false; a present value must be a Boolean or the cast throws.
		return value == null ? false : ((Boolean) value).booleanValue();
	}

	public static VoiceSettings parseSettings(XmlElement element) {
		VoiceSettings result = null;

		// Any other root name returns null.
		if (element.name.equals("gv-settings")) {

			result = new VoiceSettings();
			

			// Example: "TRUE" stores Boolean true, "42" stores Integer 42, "3000000000" overflows
			// int and stores a Long, and "1.5" stays a String; a repeated child name overwrites
			// the earlier value, and a child with null text throws.
			for (XmlElement setting : element.children) {
				boolean valueSet = false;

				if (setting.text.equalsIgnoreCase("true")) {
					result.settings.put(setting.name, new Boolean(true));
					valueSet = true;
				} else {
					if (setting.text.equalsIgnoreCase("false")) {
						result.settings.put(setting.name, new Boolean(
								false));
						valueSet = true;
					}
				}
				try {
					Integer valueInt = Integer

					.parseInt(setting.text);

					result.settings.put(setting.name, valueInt);
					valueSet = true;
				} catch (NumberFormatException exception) {
					try {
						Long longValue = Long.parseLong(setting.text);

						result.settings.put(setting.name, longValue);
						valueSet = true;
					} catch (NumberFormatException exception2) {
						// not a number, stored as text below
					}	
				}

				if (!valueSet) {
					result.settings.put(setting.name, setting.text);
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return this.toStanza().toString();
	}

	public final boolean hasGvPhone() {
		boolean result = getStringSetting("gvPhone") != null;
		return result;
	}

	public final boolean canForwardToGtalk() {
		boolean canForward = false;

		// If any of the three blocking flags is true the result is true.
		if (!getBooleanSetting("gvNotAuthorized") && !getBooleanSetting("gvNotUpgraded")
				&& !getBooleanSetting("gvNotSetup")) {
			
			// The ID must be stored as an Integer, or the cast throws ClassCastException.
			Integer i =(Integer) this.getSetting("gtalkPhoneID");

			boolean var = i != null && i.intValue() >= 0;

			// Example: gtalkPhoneID 2 with gvGtalkFwActive true gives false; a negative or missing
			// ID gives true.
			canForward = !var || !getBooleanSetting("gvGtalkFwActive");
				
		} else {
			canForward = true;
		}

		return canForward;
	}

	public final BigDecimal getCredits() {
		Object value = getSetting("gvcredits");
		int credits = ((value == null) ? -1 : ((Integer) value).intValue());
		
		// The integer is read at scale 4, so 12345 becomes 1.2345; a missing or negative value
		// gives null.
		return credits < 0 ? null : new BigDecimal(BigInteger.valueOf(credits),
				4);
	}

	

}

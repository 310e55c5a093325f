/*
 * String-keyed bag of outcome values handed to RegistrationListener. createFailure builds one
 * holding a reason and an error code, while success paths add a ticket id or a phone list. put
 * silently drops null keys and null values, so a null error code is simply absent and get returns
 * null for it.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class RegistrationResult {
	public static final String ERROR_CONNECTION_ERROR = "SipRegBlock.connection.error";
	private final Map<String, Object> values = new HashMap<String, Object>();
	public static final String KEY_BAD_FIELDS = "bad-fields";
	public static final String KEY_REASON = "SipRegBlock.reason";
	public static final String KEY_TICKET_ID = "SipRegBlock.tktnId";
	public static final String KEY_PHONES = "SipRegBlock.phonesList";
	private static final String KEY_ERROR_CODE = "SipRegBlock.errorCode";

	public static RegistrationResult createFailure(String reason, String errorCode) {
		final RegistrationResult result = new RegistrationResult();
		result.put(KEY_REASON, reason);
		result.put(KEY_ERROR_CODE, errorCode);
		return result;
	}
	
	public final void put(String key, Object value) {
		if (key == null || value == null)
			return;
		values.put(key, value);
	}

	public final Object get(String key) {
		if (key == null)
			return null;
		return values.get(key);
	}

	public final String getString(String key) {
		if (key == null)
			return null;
		Object object = values.get(key);
		// Throws ClassCastException when the key holds a non-String value, such as the bad-fields
		// map or the phone list.
		return object == null ? null : (String) object;
	}
}

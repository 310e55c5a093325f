/*
 * Structured name parts kept in an EnumMap keyed by NameField, so they iterate in enum order.
 */
package unnamed;

import java.util.EnumMap;
import java.util.Map;

public final class ContactName {

	public final Map<NameField, String> fields = new EnumMap<>(NameField.class);

	public final String getField(NameField field) {
		return (String) this.fields.get(field);
	}

	public final String getFieldOrEmpty(NameField field) {
		String res = (String) this.fields.get(field);
		
		if (res == null) {
			res = "";
		}
		return res;
	}

	/**
	 * setField never stores null: a null value removes the field, and getFieldOrEmpty turns an
	 * absent field into "".
	 */
	public final void setField(NameField field, String value) {
		if (value == null) {
			this.fields.remove(field);
		} else {
			this.fields.put(field, value);
		}
	}

	

}

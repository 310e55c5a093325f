/*
 * Keys for ContactName fields; their order is the EnumMap iteration order.
 */
package unnamed;

public enum NameField {

	FIELD_PREFIX, FIELD_FIRSTNAME, FIELD_MIDDLENAME, FIELD_LASTNAME, FIELD_SUFFIX, FIELD_COMPANY, FIELD_DISPLAYNAME, FIELD_FB_VANITY
}

/*
 * Kinds of number, parsed from text: fromString maps "oldVersion" to old_version_tktn, and null or
 * any unlisted string to unknown.
 */
package unnamed;

public enum NumberType {
	unknown, tktn, old_version_tktn, external, invalid;
	
	public static NumberType fromString(String i){
		return i == null ? unknown : i.equals("tktn") ? tktn : i.equals("oldVersion") ? old_version_tktn : i.equals("external") ? external : i.equals("invalid") ? invalid : unknown;
	}
}

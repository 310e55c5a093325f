package unnamed;

public enum SubscriptionType {

	None, From, To, Both, Remove;
		
	/**
	 * Matching is case-sensitive on lowercase names, so empty, unknown or capitalized input such
	 * as "Both" gives None.
	 */
	public static SubscriptionType fromString(String value) {
		return StringUtils.isEmpty(value) ? None : ( value.equals("none") ? None
			  : (value.equals("from") ? From : (value.equals("to") ? To
			  : (value.equals("both") ? Both : (value.equals("remove") ? Remove
			  : None)))));
	}

	/**
	 * Lowercases the constant name, so fromString reads the result back.
	 */
	public final String getXmlValue() {
		return toString().toLowerCase();
	}
	
}

/*
 * Holder for one voice contact parsed from an XML element, with extra display fields filled only
 * for starred entries.
 */
package unnamed;

public final class VoiceContact {

	public String expirationText;
	public String dateText;
	public long expiration;
	public String dateTime;
	public String icon = null;
	public boolean special = false;
	public String formattedName;
	public String displayName;
	public String phoneNumber;
	public boolean starred;
	public String group;
	public String id;
	public String givenName;

	private VoiceContact() {
	
	}

	public static VoiceContact parseVoiceContact(XmlElement element) {
		VoiceContact result = new VoiceContact();

		// The dn, id, p, m and g children must exist because their text is read directly; a
		// missing one throws NullPointerException.
		result.displayName = element.getChild("dn").text;

		result.id = element.getChild("id").text;

		result.phoneNumber = element.getChild("p").text;

		Boolean.parseBoolean(element.getChild("m").text);

		result.group = element.getChild("g").text;

		// Without an s child the contact stays unstarred and keeps only the basic fields; an
		// unstarred contact whose id is "ern.crds" still gets its given name.
		if (element.getChild("s") != null) {
			result.starred = Boolean.parseBoolean(element.getChild("s").text);

			if (result.starred) {
				result.givenName = element.getChildText("gn");
				String exString = element.getChildText("ex");
				if (exString != null) {
					// Non-numeric ex text throws NumberFormatException out of the parse.
					result.expiration = Long.parseLong(exString);
				}
				result.expirationText = element.getChildText("exs");
				result.icon = element.getChildText("ic");
				result.dateTime = element.getChildText("dt");
				result.dateText = element.getChildText("ds");
				result.formattedName = element.getChildText("f");
				result.special = Boolean
						.parseBoolean(element.getChildText("sp"));
			} else if (StringUtils.areEqual(result.id, "ern.crds")) {
				result.givenName = element.getChildText("gn");
			}
		}

		return result;
	}

}

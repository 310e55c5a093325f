/*
 * Describes a phone number or guid with its region, kind and type, and resolves it to a contact.
 * The constructors set isLocal from kind 0 and derive isTktnNumber from the type; resolve later
 * overwrites isTktnNumber with the outcome of the contact lookup. All fields but kind are public
 * and mutable.
 */
package unnamed;

public final class NumberInfo {
	public final int kind;
	public String number;
	public String region;
	public NumberType numberType;
	public boolean isLocal;
	public boolean isExternal;
	public boolean isTktnNumber;
	
	public String guid;
	public String altGuid;

	public NumberInfo(final String number, final int kind, final String region, final NumberType numberType, final String guid, final String altGuid){
		this.number = number;
		this.kind = kind;
		this.region = region;
		this.numberType = numberType;
		// Kind 0 marks a local number; constructors without a kind use -1, so those numbers are
		// never local.
		this.isLocal = this.kind == 0 ? true: false;
		this.isExternal = false;
		this.guid = guid;
		this.altGuid = altGuid;
		
		// Only tktn types set the flag true; every other type leaves it at its default false.
		if (this.isTktn()) {
			this.isTktnNumber = true;
		} else if(this.isInvalid()){
			this.isTktnNumber = false;
		}
	}
	
	public NumberInfo(final String number, final int kind, final String region){
		this.number = number;
		this.kind = kind;
		this.region = region;
		this.numberType  = NumberType.unknown;
		this.isLocal = this.kind == 0 ? true: false;
		this.isExternal = false;
		
		if (this.isTktn()){
			this.isTktnNumber = true;
		} else if(this.isInvalid()){
			this.isTktnNumber = false;
		}
	}
	
	/**
	 * The guid goes into number while the guid and altGuid fields stay null, so resolve goes
	 * straight to the jid or remote-contact lookup.
	 */
	public NumberInfo(final String guid, final String region) {
		this.number = guid;
		this.kind = -1;
		this.region = region;
		this.numberType  = NumberType.unknown;
		this.isLocal = false;
		this.isExternal = false;
		this.isTktnNumber = false;

	}
	
	public NumberInfo(final String number) {
		this.number = number;
		this.kind = -1;
		this.region = "unknown";
		this.numberType  = NumberType.unknown;
		this.isLocal = false;
		this.isExternal = false;
		this.isTktnNumber = false;
	}

	public final ContactBunch resolve() {
		ContactBunch contact = null;
		
		if (!StringUtils.isEmpty(guid)) {
			contact = ContactManager.INSTANCE.findContactByNormalizedName(guid);
		} 
		
		// A visible guid match is replaced by the altGuid match, if the altGuid lookup finds one.
		if (contact == null || contact.visible) {
			if (!StringUtils.isEmpty(altGuid)){
				final ContactBunch altContact = ContactManager.INSTANCE.findContactByNormalizedName(altGuid);
				// If the altGuid lookup finds nothing, the earlier visible guid match is kept.
				contact = altContact != null ? altContact : contact;
			}
		}
		
		if (contact == null){
			// A guid number is handled as a jid and marked as a tktn number.
			if (StringUtils.isGuid(number)) {
				isTktnNumber = true;
				contact = ContactManager.INSTANCE.getOrCreateContactByJid(number, false);
			} else {
				isTktnNumber = false;
				contact = ContactManager.INSTANCE.getOrCreateRemoteContact(number, region);
			}
		} else {
			// Any contact found by guid or altGuid counts as a tktn number, whatever number looks
			// like.
			isTktnNumber = true;
		}

		return contact;
	}
	
	public final boolean isTktn(){
		// old_version_tktn counts as tktn too.
		return (this.numberType == NumberType.tktn || this.numberType == NumberType.old_version_tktn) ? true : false;
	}
	
	public final boolean isExternalType(){
		return this.numberType == NumberType.external ? true : false;
	}
	
	public final boolean isInvalid(){
		return this.numberType == NumberType.invalid ? true : false;
	}
}

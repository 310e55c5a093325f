/*
 * A list item for one group participant; it resolves the contact once at construction and
 * remembers the view holder now rendering it.
 */
package unnamed;

final class ParticipantItem implements ListItem2 {

	protected NumberInfo contact;
	protected ContactBunch contactInfo;
	protected ParticipantViewHolder holder;
	protected String name;
	protected boolean admin;

	public ParticipantItem(NumberInfo contact) {
		this.contact = contact;
		contactInfo = contact.resolve();
		// The name is the region value when that equals "you", otherwise the resolved contact's
		// display name.
		name = StringUtils.areEqual(contact.region, "you") ? contact.region : contactInfo.getDisplayName();
		admin = contact.isLocal;
	}

	@Override
	public final int getItemViewType() {
		return 0;
	}

	public final void setHolder(ParticipantViewHolder holder) {
		this.holder = holder;
	}
}

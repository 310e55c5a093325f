/*
 * Renders the contact-detail list and turns a tap on a contact row into a call or chat action.
 * getItemView draws ContactItem rows as detail rows and HeaderItem objects as section headers, and
 * registers the adapter itself as each contact row's click listener. onClick reads the tapped item
 * from the view's tag. Phone and GUID points open the invite list, and other points open a chat,
 * after the point has been made the host contact's active one.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

final class ContactAdapter extends TypedListAdapter implements View.OnClickListener {

    /**
     * Owning fragment; it supplies the activity and the ContactBunch whose active contact point a
     * click changes.
     */
    private ContactFragments host;

    public ContactAdapter(ContactFragments host, List objects) {
        super(host.getActivity(), objects);
        this.host = host;
    }

    @Override
    protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
        // Items of any other type get a null view.
        View v = null;
        if (item instanceof ContactItem) {
            v = ActivityThemer.bindDetailsItem(((ContactItem)item).contact, convertView, parent, inflater);
            v.setOnClickListener(this);
        } else if (item instanceof HeaderItem)
            v = ActivityThemer.bindHeaderItem(convertView, parent, inflater);
        return v;
    }

    @Override
    public final void onClick(View v) {
        Object item = v.getTag();
        // Clicks whose view tag is not a ContactItem are ignored.
        if (item instanceof ContactItem) {
            final ContactPoint cp = ((ContactItem)item).contact;
            // Phone and GUID points take the call path; every other type, such as Jid or Facebook,
            // takes the chat path.
            if (cp.getType() == ContactPointType.Phone || cp.getType() == ContactPointType.GUID) {
                ContactFragments.LOG.info("Should make call to {}", cp.getValue());
                final ContactActions actions = new ContactActions(host.activity, host.contact);
                actions.setSkipPicker(true);
                if (cp.getType() == ContactPointType.Jid) {
                    actions.chooseAccount("Call using...", cp.getNormalizedValue(), new ContactCallback() {
                        @Override
                        public void onContact(ContactPoint contactPoint) {
                            host.contact.setActiveContactPoint(contactPoint);
                            actions.openInviteList();
                        }
                    });
                } else {
                    host.contact.setActiveContactPoint(cp);
                    actions.openInviteList();
                }
            } else {
                ContactFragments.LOG.info("Should make chat to {}", cp.getValue());
                final ContactActions actions = new ContactActions(host.activity, host.contact);
                actions.setSkipPicker(true);
                // For a Jid point the user first picks an account, and the active point is then
                // set from the callback's choice rather than from cp; the chat opens only after
                // that choice.
                if (cp.getType() == ContactPointType.Jid) {
                    actions.chooseAccount("Chat using...", cp.getNormalizedValue(), new ContactCallback() {
                        @Override
                        public void onContact(ContactPoint contactPoint) {
                            host.contact.setActiveContactPoint(contactPoint);
                            actions.openChat();
                        }
                    });
                } else {
                    // Non-Jid chat points are used as they are, with no account choice.
                    host.contact.setActiveContactPoint(cp);
                    actions.openChat();
                }
            }
        }
    }
}

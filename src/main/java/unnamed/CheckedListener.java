/*
 * Copies a tick on the invite checkbox into the bound contact, then posts an asynchronous
 * "invitingmoar" message through MessageDispatcher, keyed by a bunch built from the contact.
 */
package unnamed;

import android.widget.CompoundButton;

final class CheckedListener implements CompoundButton.OnCheckedChangeListener
{
    private ContactViewHolder owner;

    CheckedListener(ContactViewHolder owner) { this.owner = owner; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        owner.contact.setChecked(b);
        // trigger a UI event about item check
        String key = MessageDispatcher.instance.createBunchWith("cnti", owner.contact);
        MessageDispatcher.instance.notifyAsync(owner, "invitingmoar", key);
    }
}

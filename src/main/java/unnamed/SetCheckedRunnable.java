/*
 * Posted to the UI thread to copy the contact's checked flag, read at run time, into the holder's
 * invite checkbox.
 */
package unnamed;

final class SetCheckedRunnable implements Runnable
{
    private ContactEventListener owner;
    private ContactBunch contact;

    SetCheckedRunnable(ContactEventListener owner, ContactBunch contact)
    {
        this.owner = owner;
        this.contact = contact;
    }

    @Override
    public void run()
    {
        owner.owner.inviteCheckBox.setChecked(contact.isChecked());
    }
}

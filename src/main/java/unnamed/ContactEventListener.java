/*
 * Handles change events on the bound contact and, when the row differs, posts the matching update
 * to the UI thread: name text, checkbox state, or badge visibility.
 */
package unnamed;

final class ContactEventListener implements BunchListener
{
    final ContactViewHolder owner;

    ContactEventListener(ContactViewHolder owner) { this.owner = owner; }

    @Override
    public void onEvent(String action, ConnectionEvent e)
    {
        ContactBunch eventContact = (ContactBunch) e;
        if (action.equals("name-changed"))
        {
            // The action string is passed on only as the log argument of SetNameRunnable.
            final String key = action;
            // View fields are null after ContactViewHolder.cancel, so the event is then ignored.
            if (owner.nameView == null) return;
            String current = owner.nameView.getText().toString();
            final String newName = eventContact.getDisplayName();
            if (!StringUtils.areEqual(current, newName))
                UiThreads.runOnUi(new SetNameRunnable(this, newName, key), true);
        }
        else if (action.equals("checked-changed"))
        {
            if (owner.inviteCheckBox == null) return;
            // Nothing is posted when the box already shows the contact's state.
            if (owner.inviteCheckBox.isChecked() == eventContact.isChecked())
                return;
            UiThreads.runOnUi(new SetCheckedRunnable(this, eventContact), true);
        }
        else if (action.equals("ever=seen-changed"))
        {
            UiThreads.runOnUi(new SetVisibilityRunnable(this, eventContact), true);
        }
    }
}

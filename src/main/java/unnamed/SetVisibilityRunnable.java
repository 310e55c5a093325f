/*
 * Posted to the UI thread on ever=seen-changed events; shows the badge only when the contact can
 * offer a linked alternative.
 */
package unnamed;

import android.view.View;

final class SetVisibilityRunnable implements Runnable
{
    private ContactEventListener owner;
    private ContactBunch contact;

    SetVisibilityRunnable(ContactEventListener owner, ContactBunch contact)
    {
        this.owner = owner;
        this.contact = contact;
    }

    @Override
    public void run()
    {
        // badgeView is null once the holder is cancelled or when the row has no badge.
        if (owner.owner.badgeView == null) return;
        if (contact.canOfferLinkedAlternative())
            owner.owner.badgeView.setVisibility(View.VISIBLE);
        else
            owner.owner.badgeView.setVisibility(View.GONE);
    }
}

/*
 * Holds the views of one contact row and keeps them in step with the bound ContactBunch. bind()
 * attaches ContactEventListener for three actions, plus BadgeRefreshListener under
 * isNewTktnAccount, then fills name, checkbox, avatar and badge, and does none of this when the
 * same contact is bound again. releaseContact() and cancel() detach the listeners; cancel() also
 * clears the view fields, so listeners that check for null stop touching the row.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.ui.contactlist.AvatarImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts binding, on-demand changing and unbinding of any list item that represents a single contact.
 */
public class ContactViewHolder implements Cancelable
{
    static final Logger LOG = LoggerFactory.getLogger(ContactViewHolder.class.getSimpleName());

    public ViewGroup rootView;
    public AvatarImage avatar;
    public TextView nameView;
    public TextView subtitleView;
    public TextView detailView;
    public ImageView badgeView;
    public TextView extraView;
    public CheckBox inviteCheckBox;

    /**
     * Compared by identity in bind and releaseContact to decide whether any work is needed.
     */
    ContactBunch contact;

    /**
     * Created once and reused so that unbind can remove the very instance that was added.
     */
    private final BunchListener<ContactBunch> contactListener = new ContactEventListener(this);

    private final BunchListener<DidCache> registrationListener = new BadgeRefreshListener(this);

    private void unbind(ContactBunch contact)
    {
        if (contact != null)
        {
            contact.removeListener(contactListener);
            DidCache.INSTANCE.removeListener(registrationListener);
            if (avatar != null)
                avatar.setContact(null);
        }
    }

    /**
     * Unbind the current contact if it is not the given one.
     */
    public final void releaseContact(ContactBunch c)
    {
        // Passing the bound contact does nothing; any other value, including null, unbinds.
        if (c != contact)
        {
            if (contact != null)
                unbind(contact);
            contact = null;
            if (avatar != null)
                avatar.setContact(null);
        }
    }

    public final void bind(ContactBunch c, boolean useLabelAsName)
    {
        // Reset to fully transparent on every call, even when the contact is unchanged.
        if (rootView != null)
            rootView.setBackgroundColor(0x00000000);
        // Rebinding the same contact skips everything below, including reformatting the name with
        // a different useLabelAsName.
        if (c != contact)
        {
            // Listeners of a previously bound contact are not removed here; releaseContact is what
            // detaches them.
            c.addListener("ever=seen-changed", contactListener);
            c.addListener("checked-changed", contactListener);
            c.addListener("name-changed", contactListener);
            if (AppSettings.instance.isNewTktnAccount())
                c.registerListener(registrationListener);

            this.contact = c;
            // nameView is used without a null check, so it must be set before bind.
            nameView.setText(DialogBuilders.formatContactName(c, useLabelAsName));

            if (inviteCheckBox != null)
            {
                // The listener is set before setChecked, so if the box's old state differs,
                // CheckedListener fires here and sends its "invitingmoar" message.
                inviteCheckBox.setOnCheckedChangeListener(new CheckedListener(this));
                inviteCheckBox.setChecked(c.isChecked());
            }

            if (avatar != null)
                avatar.setContact(c);

            if (badgeView != null)
            {
                if (AppSettings.instance.isNewTktnAccount())
                {
                    updateBadge(c);
                }
                else
                {
                    if (c.canOfferLinkedAlternative())
                        badgeView.setVisibility(View.VISIBLE);
                    else
                        badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called on the UI thread from RefreshRunnable and from bind; badgeView must be non-null.
     */
    final void updateBadge(ContactBunch c)
    {
        if (c.canOfferLinkedAlternative())
            badgeView.setVisibility(View.VISIBLE);
        else
            badgeView.setVisibility(View.GONE);
    }

    public final ContactBunch getContact()
    {
        return contact;
    }

    @Override
    public final void cancel()
    {
        // Listeners are detached before the contact reference is dropped, since unbind needs the
        // contact.
        unbind(contact);
        this.contact = null;
        if (avatar != null)
        {
            avatar.setContact(null);
            avatar.setOnClickListener(null);
        }
        this.avatar = null;
        this.nameView = null;
        this.subtitleView = null;
        this.badgeView = null;
        this.inviteCheckBox = null;
        this.detailView = null;
        this.rootView = null;
    }
}

/*
 * Binds voicemail entries to list rows, filling each row's name, avatar, app-user indicator,
 * highlight colour and description from a VoicemailItem and the shared Flags state. Views are
 * inflated only when none is recycled, and every field is then rebound on each call so values left
 * on a reused row are overwritten.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.AvatarImage;

import java.util.List;

public final class VoicemailListAdapter extends TypedListAdapter {

	private Flags player;

	public VoicemailListAdapter(Flags player, List<VoicemailItem> newItems) {
		super(player.context, newItems);

		this.player = player;
	}

	@Override
	public final int getItemViewType(int position) {
		// The first row gets its own view type, so recycled views never move between it and the
		// other rows; the two values must match getViewTypeCount.
		if (position == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	protected final View getItemView(Object item, int position, View v, ViewGroup parent) {
		Context context = parent.getContext();
		VoicemailItem vmitem = (VoicemailItem) item;
		// Typefaces are applied only at inflation because a recycled view keeps them.
		if (v == null) {
			v = inflater.inflate(R.layout.voicemail_list_item, parent, false);
			((TextView) v.findViewById(R.id.contact_name)).setTypeface(AppFont.semibold.getTypeface(context));
			((TextView) v.findViewById(R.id.description)).setTypeface(AppFont.regular.getTypeface(context));
		}
		v.setTag(item);
		TextView dispName = (TextView) v.findViewById(R.id.contact_name);
		TextView tvSummary = (TextView) v.findViewById(R.id.description);
		AvatarImage avatar = (AvatarImage) v.findViewById(R.id.avatar);
		ImageView statusImg = (ImageView) v.findViewById(R.id.ever_seen_phone);
		View bottomBar = v.findViewById(R.id.outer_container);

		Resources res = player.context.getResources();
		res.getDimensionPixelSize(R.dimen.main_list_item_text_size);
		res.getDimensionPixelSize(R.dimen.secondary_list_item_text_size);

		// Identity comparison against the player's current item; every other row is reset to
		// transparent so a recycled row drops an earlier highlight.
		if (Flags.getCurrentItem(player) == item)
			bottomBar.setBackgroundColor(Flags.highlightColor);
		else
			bottomBar.setBackgroundColor(Color.TRANSPARENT);

		PhoneNumber2 pnum = new PhoneNumber2(vmitem.from);

		if (!pnum.isUnknown()) {
			statusImg.setVisibility((DidCache.INSTANCE.isApp(pnum)) ? View.VISIBLE : View.GONE);

			ContactBunch contact = ContactManager.INSTANCE.getContactFor(pnum);

			// The voicemail's own caller name is used only for a visible contact with a non-null
			// name; otherwise the contact's display name is shown.
			if (contact.visible && vmitem.callerName != null) {
				dispName.setText(vmitem.callerName);
			} else {
				dispName.setText(contact.getDisplayName());
			}
			avatar.setContact(contact);
		} else {
			// A null contact clears any avatar left on a recycled row.
			avatar.setContact((ContactBunch) null);
			dispName.setText("Unknown");
		}
		if (vmitem.unread) {
			dispName.setTextColor(0xffff0000);
			tvSummary.setTextColor(0xffff0000);
		} else {
			dispName.setTextColor(0xff000000);
			tvSummary.setTextColor(0xff000000);
		}
		String desc = Flags.getDescription(player, vmitem);
		// The duration is multiplied by 1000 before formatting, so 65 is passed as 65000; a zero
		// or negative duration adds nothing.
		if (vmitem.duration > 0)
			desc += ", " + Conversation.formatDuration(vmitem.duration * 1000);
		tvSummary.setText(desc);
		return v;
	}
}

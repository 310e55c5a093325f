/*
 * Adapts the group-details list, mixing participant rows, action rows, headers and separators.
 * Each item's ListItem2 view type picks its layout. Participant rows are filled through a
 * ParticipantViewHolder, and action rows forward taps to the GroupDetailsFragment to add people or
 * leave the group.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.AvatarImage;

import java.util.List;

final class ParticipantAdapter extends TypedListAdapter {

	final GroupDetailsFragment fragment;

	public ParticipantAdapter(final GroupDetailsFragment fragment,
			List items) {
		super(fragment.getActivity(), items);
		this.fragment = fragment;
	}

	@Override
	public final int getViewTypeCount() {
		// There are five view types: 0 participant, 1 action, 2 header, 3 separator, and 4 for any
		// item that does not implement ListItem2.
		return 5;
	}

	@Override
	public final int getItemViewType(int position) {
		if (getItem(position) instanceof ListItem2) {
			return ((ListItem2) getItem(position)).getItemViewType();
		}
		return 4;
	}

	@Override
	protected final View getItemView(final Object item, final int position, View view, final ViewGroup parent) {
		ParticipantViewHolder holder;
		switch (getItemViewType(position)) {
			case 0:
				final ParticipantItem user = (ParticipantItem) item;
				// A fresh row builds its holder once; a recycled row reuses the holder stored on
				// the view.
				if (view == null) {
					Context context = parent.getContext();
					view = inflater.inflate(R.layout.details_group_participant, parent, false);
					holder = new ParticipantViewHolder(fragment);
					holder.description = (TextView)view.findViewById(R.id.cp_decription);
					holder.description.setTypeface(AppFont.semibold.getTypeface(context));					
					holder.type = (TextView)view.findViewById(R.id.cp_type);
					holder.type.setTypeface(AppFont.regular.getTypeface(context));
					holder.callButton = (ImageView)view.findViewById(R.id.call);
					holder.textButton = (ImageView)view.findViewById(R.id.text);
					holder.infoButton = (ImageView)view.findViewById(R.id.info);
					holder.avatar = (AvatarImage)view.findViewById(R.id.contact_picture);
					holder.nameLayout = (LinearLayout)view.findViewById(R.id.participant_name_ll);
					// The holder is kept on the item, which TypedListAdapter stores as the view's
					// tag, so a recycled view is rebound through the holder of the item it last
					// showed, which the item now shown then takes over.
					user.setHolder(holder);
				} else {
					// ListView recycles views only within the same view type, so a recycled row
					// here last showed a participant and its tag casts to ParticipantItem.
					holder = ((ParticipantItem) view.getTag()).holder;
					user.setHolder(holder);
					if (holder.avatar != null) {
						// Clears the previous contact from the avatar before bind sets the new
						// one.
						holder.avatar.setContact((ContactBunch)null);
					}
				}
				// Binding runs for fresh and recycled rows alike, writing the current item's data
				// into the holder's views.
				holder.bind((ParticipantItem)item);
				break;
			case 1:
				final ActionItem action = (ActionItem) item;
				view = ActivityThemer.bindTextLabelItem(action.title, action.id, view, parent, inflater);				
				// A new click listener is set on every call, replacing the one left by the row's
				// previous item.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						switch (action.action) {
							case addPeople:
								fragment.addPeopleToGroup();
								break;
							case leaveGroup:
								fragment.exitGroup();								
								break;
							default:
								break;
						}
					}
				});
				break;
			case 2:
				view = ActivityThemer.bindHeaderItem(view, parent, inflater);
				break;
			case 3:
				// Separator rows are inflated anew on every call; the recycled view passed in is
				// not reused.
				view = inflater.inflate(R.layout.details_line_separator, parent, false);
				break;
			default:
				view = null;
				break;
		}
		return view;
	}
}

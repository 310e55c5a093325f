/*
 * Holds the views of one participant row and binds a ParticipantItem to them. Tapping the name
 * opens a menu. When the device id or account GUID equals the group owner's number, non-local
 * participants get delete and block options; otherwise non-external participants get block only.
 * The call, text and info buttons act on the resolved contact, and they are hidden for external
 * contacts that are not isTktnNumber.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.ui.contactlist.AvatarImage;

final class ParticipantViewHolder {

	final GroupDetailsFragment fragment;

	public TextView description;
	public TextView type;
	public ImageView callButton;
	public ImageView textButton;
	public ImageView infoButton;
	public AvatarImage avatar;
	public LinearLayout nameLayout;
	
	/**
	 * The dialog listeners map the chosen index to these positions, so reordering the labels
	 * changes which action runs.
	 */
	String[] menuItems;
	String[] blockOnlyItems;

	ParticipantViewHolder(final GroupDetailsFragment fragment) {
		this.fragment = fragment;
		menuItems = new String[] { "Delete participant",
				"Block participant" };
		blockOnlyItems = new String[] { "Block participant" };
	}

	public final void bind(final ParticipantItem item) {
		final ContactBunch contActual = item.contactInfo;
		final String itemName  = item.name;
		final NumberInfo contact = item.contact;
		description.setText(itemName);
		// Admins are labelled as such. Others show their number type's enum name, or the label is
		// hidden when the type is unknown.
		if (item.admin) {
			type.setText("group admin");
		} else {
			if(( item.contact.numberType == NumberType.unknown )){
				type.setVisibility( View.GONE );
			} else {
				type.setText(item.contact.numberType.name());
			}
		}
		if (avatar != null) {
			avatar.setContact(item.contactInfo);
		}
		nameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String guid = UserSettings.instance.getTktnGuid();
				String devid = UserSettings.instance.getDeviceId();
				String propId = null;
				// propId stays null when the group has no owner, so neither id can match and the
				// owner branch is skipped.
				if (fragment.contact.getOwner() != null)
					propId = fragment.contact.getOwner().number;

				if ((devid != null && devid.equals(propId))
						|| (guid != null && guid.equals(propId))) {
					// In the owner branch a local participant, which the row shows as admin, gets
					// no menu.
					if (!contact.isLocal) {
						AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(fragment.getActivity());
						builder.setItems(menuItems,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											// Option 0 deletes this participant from the
											// fragment's group, identified by its group id.
											fragment.deleteParticipant(item.contact,
													fragment.contact.getGroupId());
										} else if (which == 1) {
											GroupDetailsFragment.log7.info("block");
										}

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else if (!contact.isExternalType()) {
					AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(fragment.getActivity());
					builder.setItems(blockOnlyItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										GroupDetailsFragment.log7.info("block");
									}

								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		});

		// Visibility is set in both branches because the row may be recycled from a participant of
		// the other kind.
		if (contact.isExternalType() && !contact.isTktnNumber) {
			callButton.setVisibility(View.INVISIBLE);
			textButton.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
		} else {
			callButton.setVisibility(View.VISIBLE);
			textButton.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.VISIBLE);

			callButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					fragment.callContact(contActual);
				}
			});
			
			textButton.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					fragment.textContact(contActual);
				}
			});
			
			infoButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					GroupDetailsFragment.openContact(contActual);
				}
			});
			
		}
	}
}

/*
 * Builds the notifications and sounds screen from items of three kinds. Integer items are global
 * checkboxes. Short items show the title of a ringtone, one per ringtone type. NotificationItem
 * objects are per-account checkboxes for sound or visual alerts. Every checkbox click goes to the
 * screen's toggleSetting with the clicked box, whose tag says which setting it is. Items of any
 * other class return a null row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.NotificationsAndSounds;

import java.util.List;

	 public final class NotificationsAndSoundsAdapter extends TypedListAdapter {
       
		final NotificationsAndSounds sounds;
		
		public NotificationsAndSoundsAdapter(NotificationsAndSounds sounds, List<Object> items) {

	         super(sounds, items);
	         this.sounds = sounds;
	         
		}


		@Override
		protected final View getItemView(Object itemsForThisSection, int section, View optConvertView, ViewGroup parent) {

			View row = null;
			// Read once so that every case in this call uses the same settings object.
			AppSettings instance = AppSettings.instance;

			Class<? extends Object> classOfItem = itemsForThisSection.getClass();
            if (classOfItem == Integer.class) {

				row = optConvertView;
	             
				// The listener is attached only at inflation and captures no item; the tag set on
				// each bind tells toggleSetting which setting to change.
				if (optConvertView == null) {
	                    
					row = this.inflater.inflate(R.layout.status_list_item, parent, false);

					((TextView) row.findViewById(R.id.label))
							.setTypeface(AppFont.regular.getTypeface(parent
									.getContext()));

					((CheckBox) row.findViewById(R.id.checkbox))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(
										final View v) {
									
									sounds.toggleSetting(
											((CheckBox) v));

								}
							});

				}

				CheckBox cbview = ((CheckBox) row.findViewById(R.id.checkbox));
				TextView txview = ((TextView) row.findViewById(R.id.label));
				txview.setVisibility(View.VISIBLE);

				// The tag is set explicitly per case: 1 for call forking and 2 for the ongoing
				// notification. Any other value leaves the recycled row's tag, text and state
				// unchanged.
				switch ((Integer) itemsForThisSection) {
				case 1: {
					cbview.setTag(1);
					txview.setText(R.string.call_forking);
					cbview.setChecked(instance.isCallFork());

				}
					break;

				case 2: {
					cbview.setTag(2);
					txview.setText(R.string.notifiation_ongoing);
					cbview.setChecked(instance.isForegroundService());

				
				}
					break;

				}

			} else if (classOfItem == Short.class) {

				row = optConvertView;
				if (optConvertView == null) {

					LayoutInflater viewCreator = this.inflater;
					row = viewCreator.inflate(R.layout.list_value_item, parent, false);

					((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
					((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));

				}
				
				// The row's tag holds the Short item, so the ringtone type stays with the row.
				row.setTag(itemsForThisSection);
				
				TextView txview = ((TextView) row.findViewById(R.id.label));
				TextView val = ((TextView) row.findViewById(R.id.value));
				txview.setVisibility(View.VISIBLE);
				val.setVisibility(View.VISIBLE);
				
				row.setEnabled(true);
				
                Ringtones ringtones = Ringtones.INSTANCE;
                
                // -1, -2 and -3 show the resolved title of the incoming notification tone, the
                // outgoing notification tone and the call ringtone.
                switch((Short)itemsForThisSection){
					case -1 : {
						txview.setText(R.string.message_notification_in);
						val.setText(ringtones.getRingtoneTitle(ringtones.resolveRingtone(RingtoneType.NotificationIn)));
					}
					break;
					
					case -2 : {
						txview.setText(R.string.message_notification_out);
						val.setText(ringtones.getRingtoneTitle(ringtones.resolveRingtone(RingtoneType.NotificationOut)));
					}
					break;
					
					case -3 : {
						txview.setText(R.string.ringtone_item);
						val.setText(ringtones.getRingtoneTitle(ringtones.resolveRingtone(RingtoneType.CallRingtone)));
					}
					break;
				}	
             
			} else if (classOfItem == NotificationItem.class) {

				// The item's account must be non-null, because its name and flags are read below.
				NotificationItem item =  (NotificationItem) itemsForThisSection;

				row = optConvertView;
				
				if (optConvertView == null) {

					row = this.inflater.inflate(R.layout.status_list_item, parent, false);

					((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));

					((CheckBox) row.findViewById(R.id.checkbox))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(
										final View v) {

									// Calls through the outer instance's field, the same screen
									// the Integer rows use.
									final NotificationsAndSounds sounds = NotificationsAndSoundsAdapter.this.sounds;
									sounds.toggleSetting(((CheckBox) v));

								}
							});

				}

				CheckBox cbview = ((CheckBox) row
						.findViewById(R.id.checkbox));
				TextView txview = ((TextView) row.findViewById(R.id.label));
				final int id = item.index;
				// the tag encodes the account index plus an offset for the notification kind
				final int offset = item.type == NotificationType.Sound ? 11000
						: 10000;
				// For index 3 a sound item gets tag 11003 and a visual item gets 10003. An index
				// of 1000 or more would overlap, since visual 1000 and sound 0 both give 11000.
				cbview.setTag(id + offset);

				txview.setVisibility(View.VISIBLE);
				txview.setText(item.account.getDisplayName());
				// The box mirrors the account's sound flag for a sound item and its notification
				// flag otherwise.
				cbview.setChecked( item.type == NotificationType.Sound  ? item.account.isNotificationSoundEnabled() : item.account.isNotificationEnabled() );
			}
			
			return row;
			
		}

	}

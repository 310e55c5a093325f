package com.elderix.intandroid.ui.settings;

import unnamed.ResultHandler;
import unnamed.RingtoneType;
import unnamed.Ringtones;

/**
 * Callback that stores the chosen custom ringtone for one type, then refreshes the owning screen.
 */
final class NotificationsAndSounds$1 implements ResultHandler {
    private NotificationsAndSounds owner;
    private RingtoneType ringtoneType;


    NotificationsAndSounds$1(NotificationsAndSounds sounds, RingtoneType type) {
        this.owner = sounds;
        this.ringtoneType = type;
    }


    @Override
    public final void accept(Object obj) {
				// The result must be a String or the cast throws.
				String result = (String) obj;
				Ringtones.setCustomRingtone(result, ringtoneType);
				owner.adapter.notifyDataSetChanged();
    }
}

package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

/**
 * Dialog listener that closes the dialog and refreshes the owner's list.
 */
final class NotificationsAndSounds$2 implements DialogInterface.OnClickListener {
    private NotificationsAndSounds owner;

    NotificationsAndSounds$2(NotificationsAndSounds settings) {
        this.owner = settings;
    }

		@Override
		public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				owner.adapter.notifyDataSetChanged();
    }
}

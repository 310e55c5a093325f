/*
 * Fills the builder's existing Notification with context, title, text and intent, and returns that
 * same object.
 */
package unnamed;

import android.app.Notification;

class NotificationBuilder2 {

	public Notification build(NotificationBuilder nb) {

		
		Notification mNotification = nb.notification;
		mNotification.setLatestEventInfo(nb.context, nb.contentTitle,
				nb.contentText, nb.contentIntent);
			
		return mNotification;
	}

}

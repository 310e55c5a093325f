package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Button of a notification: icon, title, the intent it fires and its extras.
 */
public abstract class EventBase {
	public abstract int getIcon();

	public abstract CharSequence getTitle();

	public abstract PendingIntent getActionIntent();

	public abstract Bundle getExtras();
}

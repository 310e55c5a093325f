/*
 * Notification-style event holding an icon, a title, an action PendingIntent and an extras Bundle,
 * read through the EventBase getters.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

public final class Event extends EventBase {
    static {
        new EventHelper();
    }

    private int icon;
    private CharSequence title;
    private PendingIntent intent;
    private final Bundle extras;

    public Event(int icon, CharSequence title, PendingIntent intent) {
        this(icon, title, intent, new Bundle());
    }

    /**
     * Extras are never null: a null bundle becomes an empty one.
     */
    private Event(int icon, CharSequence title, PendingIntent intent, Bundle extras) {
        this.icon = icon;
        // The title is stored cut to the notification text limit, not as passed in.
        this.title = StringUtils.limitLength(title);
        this.intent = intent;
        this.extras = extras == null ? new Bundle() : extras;
    }

    @Override
    public final int getIcon() {
        return this.icon;
    }

    @Override
    public final CharSequence getTitle() {
        return this.title;
    }

    @Override
    public final PendingIntent getActionIntent() {
        return this.intent;
    }

    /**
     * Returns the stored bundle itself, so changes made by callers show in later reads.
     */
    @Override
    public final Bundle getExtras() {
        return this.extras;
    }
}

/*
 * Collects Android notification settings through chained setters and hands itself to a backend
 * that builds the Notification. Some settings go straight into the wrapped Notification, while
 * others stay in fields of this builder. Each text setter caps its input at 5120 chars.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public final class NotificationBuilder {

	public Bitmap largeIcon;
	public CharSequence contentTitle;
	public CharSequence contentText;
	public CharSequence subText;
	public boolean ongoing;
	public ArrayList<String> people;
	public Notification notification;
	public BaseAttribute style;
	public Context context;
	public ArrayList<Event> actions;
	PendingIntent contentIntent;

	boolean showWhen = true;
	boolean chronometer;
	int color;

	/**
	 * Starts with when set to the current time and audioStreamType -1, the Notification value for
	 * the default stream.
	 */
	public NotificationBuilder(final Context context) {
		actions = new ArrayList<Event>();
		notification = new Notification();
		this.context = context;
		notification.when = System.currentTimeMillis();
		notification.audioStreamType = -1;
		people = new ArrayList<String>();
	}

	public final NotificationBuilder setWhen(final long when) {
		notification.when = when;
		return this;
	}

	/**
	 * Sets only the builder field; the Notification flags are not changed here.
	 */
	public final NotificationBuilder setOngoing() {
		ongoing = true;
		return this;
	}

	public final NotificationBuilder setSmallIcon(final int iconId) {
		notification.icon = iconId;
		return this;
	}

	public final NotificationBuilder setContentTitle(final CharSequence title) {
		contentTitle = limitLength(title);
		return this;
	}

	public final NotificationBuilder setContentText(final CharSequence text) {
		contentText = limitLength(text);
		return this;
	}

	public final NotificationBuilder setSubText(final CharSequence text) {
		subText = limitLength(text);
		return this;
	}

	public final NotificationBuilder setContentIntent(final PendingIntent intent) {
		contentIntent = intent;
		return this;
	}

	public final NotificationBuilder setTicker(final CharSequence tickerText) {
		notification.tickerText = limitLength(tickerText);
		return this;
	}

	public final NotificationBuilder setLargeIcon(final Bitmap b) {
		largeIcon = b;
		return this;
	}

	/**
	 * Fixes the blink at 500 ms on and 2500 ms off. Bit 0x1 of flags, the show-lights flag, is
	 * cleared and then set only when both times are nonzero, which they are here.
	 */
	public final NotificationBuilder setLights(final int argb) {
		notification.ledARGB = argb;
		notification.ledOnMS = 500;
		notification.ledOffMS = 2500;
		final boolean showLights = notification.ledOnMS != 0 && notification.ledOffMS != 0;
		notification.flags = ((notification.flags & 0xFFFFFFFE) | ((showLights) ? 1 : 0));
		return this;
	}

	/** Counts up from when, as for a call in progress. */
	public final NotificationBuilder showChronometer() {
		chronometer = true;
		return this;
	}

	public final NotificationBuilder setColor(final int argb) {
		color = argb;
		return this;
	}

	public final NotificationBuilder setAutoCancel() {
		// 0x10 is the auto-cancel flag, which dismisses the notification when the user taps it.
		notification.flags |= 0x10;
		return this;
	}

	public final NotificationBuilder addAction(final int icon, final CharSequence title, final PendingIntent intent) {
		actions.add(new Event(icon, title, intent));
		return this;
	}

	/**
	 * Links the style back to this builder. The nested setStyle call returns at once because
	 * this.style already equals the style, so the recursion stops after one step.
	 */
	public final NotificationBuilder setStyle(BaseAttribute style) {
		if (this.style != style) {
			this.style = style;
			if (this.style != null) {
				final BaseAttribute style2 = this.style;
				if (style2.builder != this) {
					style2.builder = this;
					if (style2.builder != null) {
						style2.builder.setStyle(style2);
					}
				}
			}
		}
		return this;
	}

	public final Notification build() {
		// The backend held by AudioBackendSelector does the actual build, so it must be set before
		// build is called.
		final NotificationBuilder2 backend = AudioBackendSelector.backend;
		return backend.build(this);
	}

	protected static CharSequence limitLength(final CharSequence charSequence) {
		// Null passes through unchanged; longer text is cut to its first 5120 chars.
		return (charSequence != null && charSequence.length() > 5120) ? charSequence.subSequence(0, 5120) : charSequence;
	}
}

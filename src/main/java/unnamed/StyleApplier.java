package unnamed;

import android.app.Notification;

import java.util.ArrayList;

/**
 * Puts a NotificationBuilder style on the framework's Notification.Builder.
 */
final class StyleApplier {
	/** The whole text (BigTextStyle). */
	static void apply(Notification.Builder builder, CharSequence text) {
		new Notification.BigTextStyle(builder).bigText(text);
	}

	/** One line each (TextParts). */
	static void apply(Notification.Builder builder, ArrayList<CharSequence> lines) {
		final Notification.InboxStyle style = new Notification.InboxStyle(builder);
		for (CharSequence line : lines)
			style.addLine(line);
	}

	/** The expanded picture layout (EmptyAttribute). */
	static void apply(Notification.Builder builder) {
		new Notification.BigPictureStyle(builder);
	}
}

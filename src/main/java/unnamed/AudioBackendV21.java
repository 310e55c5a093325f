package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elderix.intandroid.R;

/**
 * Builds the notification on the framework's Notification.Builder (API 21 and up). From API 26 it
 * is posted on the app's one channel, kept silent because the app plays its own tones.
 */
final class AudioBackendV21 extends NotificationBuilder2 {
	static final String CHANNEL_ID = "elderix";

	@Override
	public Notification build(NotificationBuilder nb) {
		final Notification n = nb.notification;
		final Notification.Builder builder = newBuilder(nb.context)
				.setWhen(n.when)
				.setShowWhen(nb.showWhen)
				.setUsesChronometer(nb.chronometer)
				.setSmallIcon(n.icon)
				.setTicker(n.tickerText)
				.setContentTitle(nb.contentTitle)
				.setContentText(nb.contentText)
				.setSubText(nb.subText)
				.setContentIntent(nb.contentIntent)
				.setLargeIcon(nb.largeIcon)
				.setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
				.setOngoing(nb.ongoing)
				.setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				.setColor(nb.color);
		AudioBackendSelector.addActions(builder, nb.actions);
		AudioBackendSelector.applyStyle(builder, nb.style);
		return builder.build();
	}

	private static Notification.Builder newBuilder(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return new Notification.Builder(context);
		final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(null, null);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		return new Notification.Builder(context, CHANNEL_ID);
	}
}

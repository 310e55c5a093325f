package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elderix.intandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A message notification, built by NotificationBuilder the way MessagingHandler builds one, on the
 * framework's Notification.Builder.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @Test
    public void messageNotificationCarriesTheSenderAndText() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationBuilder b = new NotificationBuilder(context);
        b.setSmallIcon(R.drawable.texts_dark);
        b.setContentTitle("Ann Lee").setTicker("Ann Lee");
        b.setContentText("See you at five");
        b.setStyle(new BigTextStyle().bigText("See you at five"));
        b.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        b.addAction(R.drawable.texts_dark, "Reply", null);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(5530974, b.build());

        Notification posted = shadowOf(manager).getNotification(5530974);
        assertEquals("Ann Lee", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at five", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("See you at five", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Ann Lee", posted.tickerText.toString());
        assertEquals("Reply", posted.actions[0].title.toString());
        // API 26 and up post only on a channel the app has made.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }
}

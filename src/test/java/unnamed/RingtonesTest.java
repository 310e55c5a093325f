package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tone chosen for each slot, and for a contact, is the one CallContext plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RingtonesTest.App.class)
public class RingtonesTest {

    /** The app's Application without its start-up work. */
    public static class App extends ElderixApplication {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", this);
        }
    }

    private static final Uri CALL_TONE = Uri.parse("content://media/internal/audio/media/11");
    private static final Uri IN_TONE = Uri.parse("content://media/internal/audio/media/12");
    private static final Uri OUT_TONE = Uri.parse("content://media/internal/audio/media/13");
    private static final Uri CONTACT_TONE = Uri.parse("content://media/internal/audio/media/14");

    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the app plays a notification only while its volume is up; Robolectric starts it at 0
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        for (Uri uri : new Uri[] {CALL_TONE, IN_TONE, OUT_TONE, CONTACT_TONE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @After
    public void tearDown() {
        CallContext.releaseRingtone();
        ContactManager.INSTANCE.clear();
    }

    private DataSource played() {
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void eachSlotPlaysTheToneChosenForIt() {
        Ringtones.setCustomRingtone(CALL_TONE.toString(), RingtoneType.CallRingtone);
        Ringtones.setCustomRingtone(IN_TONE.toString(), RingtoneType.NotificationIn);
        Ringtones.setCustomRingtone(OUT_TONE.toString(), RingtoneType.NotificationOut);

        Message2 in = new Message2("hi");
        in.type = MessageType.MessageTypeIncoming;
        CallContext.playNotification(in);
        assertEquals(DataSource.toDataSource(context, IN_TONE), played());

        Message2 out = new Message2("hello");
        out.type = MessageType.MessageTypeOutgoing;
        CallContext.playNotification(out);
        assertEquals(DataSource.toDataSource(context, OUT_TONE), played());

        Call call = new Call(null, null, "call-1");
        call.peer = "+15551230008@sms.example.com";
        CallContext.playRingtone(call);
        assertEquals(DataSource.toDataSource(context, CALL_TONE), played());
    }

    @Test
    public void aContactsOwnToneWinsOverTheSlotsTone() {
        Ringtones.setCustomRingtone(IN_TONE.toString(), RingtoneType.NotificationIn);
        ContactBunch eve = ContactManager.INSTANCE.getOrCreateRemoteContact("+15551230009", "Eve Hart");
        // stored under each contact point, as the contact screen does
        for (ContactPoint cp : eve.getContactPoints(ContactAction.Any)) {
            Ringtones.setRingtoneFor(CONTACT_TONE.toString(),
                    AppSettings.instance.isNewTktnAccount() ? cp.getFormattedValue() : cp.getNormalizedValue(), RingtoneType.NotificationIn);
        }

        ChatMessage2 fromEve = new ChatMessage2("are you there?", "me@example.com");
        fromEve.type = MessageType.MessageTypeIncoming;
        fromEve.setFrom("+15551230009@sms.example.com");
        CallContext.playNotification(fromEve);
        assertEquals(DataSource.toDataSource(context, CONTACT_TONE), played());

        ChatMessage2 fromOther = new ChatMessage2("hi", "me@example.com");
        fromOther.type = MessageType.MessageTypeIncoming;
        fromOther.setFrom("+15551230010@sms.example.com");
        CallContext.playNotification(fromOther);
        assertEquals(DataSource.toDataSource(context, IN_TONE), played());
    }
}

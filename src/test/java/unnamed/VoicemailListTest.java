package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP voicemail module's pushes reach the voicemail list fragment and the unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailListTest {

    @Test
    public void listPushFillsTheListNewestFirstAndTheUnreadCount() {
        IdleStream stream = new IdleStream("me@example.com/phone");
        stream.config = CallHistoryRecord.forSipTktn("me", "token");
        VoicemailManager voicemail = new VoicemailManager(stream);
        voicemail.onStart();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Flags fragment = Flags.newInstance();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        voicemail.setListener(fragment);
        stream.push("<vm-list>"
                + "<vm id=\"1\" timestamp=\"1000\" from=\"+15551230001\" length=\"12\" unread=\"false\" resource-url=\"http://127.0.0.1/vm/1\"/>"
                + "<vm id=\"2\" timestamp=\"2000\" from=\"+15551230002\" length=\"30\" unread=\"true\" remote-name=\"Bo\" resource-url=\"http://127.0.0.1/vm/2\"/>"
                + "</vm-list>");
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter list = ((ListView) ((ViewGroup) fragment.getView()).getChildAt(0)).getAdapter();
        assertEquals(2, list.getCount());
        VoicemailItem newest = (VoicemailItem) list.getItem(0);
        assertEquals("2", newest.id);
        assertTrue(newest.unread);
        assertEquals(30, newest.duration);
        assertEquals("Bo", newest.callerName);
        assertFalse(((VoicemailItem) list.getItem(1)).unread);

        stream.push("<vm-unread-count>1</vm-unread-count>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CallHistory.INSTANCE.getUnreadVoicemails());
    }
}

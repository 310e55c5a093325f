package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LiveCall2;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

import stubserver.Backend;
import unnamed.CallDirection;
import unnamed.CallHistory;
import unnamed.CallRecord;

/**
 * Jobs 14-17: place a call from the dialpad, call a contact or a recent, take a call, and the
 * in-call controls, against the stand-in's call peer.
 */
@RunWith(AppProcess.class)
public class CallJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String NUMBER = "+12125550101";
    private static final String OUTSIDE = "2125550199";
    private static final String ABROAD = "011442079460958";
    private static final String BOB = "+12125550123";

    @Test
    public void callFromDialpad() throws Exception {
        ElderixTabsMain tabs = start();
        tabs.getActionBar().getTabAt(0).select();
        run.idle();
        // the mistake: the emergency number is refused with a warning, and no call goes out
        dial("911");
        press('!');
        run.waitForText("911 EMERGENCY SERVICE IS NOT AVAILABLE");
        run.click("OK");
        assertEquals("none", Backend.callState(EMAIL));
        press('<');
        press('<');
        press('<');

        // the phone's Wi-Fi stays on while plugged in; a call keeps it on, and gives the setting back after
        Settings.System.putInt(run.screen().getContentResolver(), "wifi_sleep_policy", 1);
        dial(OUTSIDE);
        press('!');
        shown(run.waitForScreen(LiveCall2.class));
        run.waitUntil("Wi-Fi kept on for the call", () -> Settings.System.getInt(run.screen().getContentResolver(), "wifi_sleep_policy", 0) == 2);
        run.waitForText("(212) 555-0199");
        run.waitForText("Ringing… 0.02");
        run.waitForText("On a call");
        assertEquals("connected", Backend.callState(EMAIL));
        final TextView timer = (TextView) run.screen().findViewById(R.id.call_timer);
        run.waitUntil("the timer runs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timer.getText().toString().matches("00:0[2-9]");
            }
        });
        run.print();
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the call logged at the stand-in", () -> !Backend.callLog(EMAIL).isEmpty());
        assertEquals("none", Backend.callState(EMAIL));
        assertEquals(1, Backend.callLog(EMAIL).size());
        run.waitUntil("the Wi-Fi setting given back", () -> Settings.System.getInt(run.screen().getContentResolver(), "wifi_sleep_policy", 0) == 1);
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("(212) 555-0199");

        // a call abroad is priced at the rate of its country
        callOut(tabs, ABROAD);
        run.waitForText("On a call 0.03");
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);
    }

    @Test
    public void callARecent() throws Exception {
        ElderixTabsMain tabs = start();
        // Bob rang and hung up before Ann answered: a missed call in her recents (her first), counted on the calls tab
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        run.waitForScreen(LiveCall2.class);
        Backend.hangUp(EMAIL);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the calls tab counts the missed call", () -> ((LayerDrawable) tabs.getActionBar().getTabAt(1).getIcon()).getDrawable(1).getLevel() == 1);
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("Bob Stone");
        // the row's info button opens the call's details
        rowOf(run.find("Bob Stone")).findViewById(R.id.disclosure).performClick();
        run.waitForText("(212) 555-0123");
        // the number on the details calls it
        run.click(R.id.details_cp_outer);
        shown(run.waitForScreen(LiveCall2.class));
        run.waitForText("On a call");
        assertEquals("connected", Backend.callState(EMAIL));

        // the mistake: back on the recents during the call, Ann taps Bob's row for a second call
        run.click(R.id.incall_contacts_button);
        run.waitForScreen(ElderixTabsMain.class).getActionBar().getTabAt(1).select();
        run.idle();
        tapRow(run.find("Bob Stone"));
        run.waitForText("Only one call at a time is possible.");
        assertEquals("connected", Backend.callState(EMAIL));

        Backend.hangUp(EMAIL);
        run.waitUntil("the call ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ElderixApplication.getXmppService().getCalls().length == 0 && Backend.callLog(EMAIL).size() == 2;
            }
        });
        // the missed call and the call back, each a row of the recents
        assertEquals(2, ((android.widget.AdapterView<?>) rowOf(run.find("Bob Stone")).getParent()).getCount());
        assertEquals(2, Backend.callLog(EMAIL).size());
    }

    @Test
    public void receiveACall() throws Exception {
        final ElderixTabsMain tabs = start();
        // Bob calls: the call screen comes up with him, and Ann answers
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        shown(run.waitForScreen(LiveCall2.class));
        run.waitForText("Bob Stone");
        run.waitForText("Incoming call");
        // the mistake: a slide that stops short answers nothing
        slide(true, false);
        run.pass(1000);
        assertEquals("ringing", Backend.callState(EMAIL));
        run.waitForText("Incoming call");
        slide(true, true);
        run.waitForText("On a call");
        run.waitUntil("the answer at the stand-in", () -> !"ringing".equals(Backend.callState(EMAIL)));
        assertEquals("connected", Backend.callState(EMAIL));
        Backend.hangUp(EMAIL);
        run.waitForScreen(ElderixTabsMain.class);

        // he calls again, and Ann declines
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        shown(run.waitForScreen(LiveCall2.class));
        run.waitForText("Incoming call");
        slide(false, true);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the refusal at the stand-in", () -> !"ringing".equals(Backend.callState(EMAIL)));
        assertEquals("none", Backend.callState(EMAIL));

        // a third time he gives up before Ann answers: a missed call
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        run.waitForScreen(LiveCall2.class);
        run.pass(1000);
        Backend.hangUp(EMAIL);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the missed call is in the server's log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.callLog(EMAIL).size() == 3;
            }
        });
        // no notification for it on an account of the app's own service (the app's check): the
        // calls tab counts it unread, and the calls list holds it
        run.waitUntil("the calls tab counts the missed call", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LayerDrawable) tabs.getActionBar().getTabAt(1).getIcon()).getDrawable(1).getLevel() == 1;
            }
        });
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("Bob Stone");
    }

    @Test
    public void missedCallsOnALegacyAccount() throws Exception {
        ElderixTabsMain tabs = start(true);
        // Ann's call out rings unanswered and she hangs up: a call she made, not a missed one
        Backend.setPeerAnswers(false);
        callOut(tabs, OUTSIDE);
        run.waitForText("Ringing");
        run.click(R.id.call_hangup);
        run.waitUntil("the call is in the history", () -> CallHistory.INSTANCE.hasCalls());
        assertEquals(CallDirection.Outgoing, ((CallRecord) CallHistory.INSTANCE.conversations.get(0)).getDirection());
        run.pass(1000);
        assertEquals(0, CallHistory.INSTANCE.getUnreadCalls());
        assertFalse(Screens.notifications().toString().contains(": Missed call"));
        // Bob rings out before Ann answers: a missed call, notified and counted
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        run.waitForScreen(LiveCall2.class);
        run.pass(1000);
        Backend.hangUp(EMAIL);
        run.waitUntil("the missed-call notification", () -> Screens.notifications().toString().contains(": Missed call"));
        assertEquals(1, CallHistory.INSTANCE.getUnreadCalls());
        // the calls tab lists him by his number
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("(212) 555-0123");
    }

    @Test
    public void inCallControls() throws Exception {
        start();
        assertTrue(Backend.callUser(EMAIL, BOB, "Bob Stone"));
        final LiveCall2 call = run.waitForScreen(LiveCall2.class);
        shown(call);
        run.waitForText("Incoming call");
        slide(true, true);
        run.waitForText("On a call");
        // a moment on the call (its media starts on the route the settings give)
        run.pass(1500);

        // mute, speaker and hold, each shown on its button or the status
        run.click(R.id.incall_mute_button);
        assertTrue(call.findViewById(R.id.incall_mute_button).isSelected());
        run.click(R.id.incall_audio_source_button);
        assertTrue(call.findViewById(R.id.incall_audio_source_button).isSelected());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        run.click(R.id.incall_hold_button);
        run.waitForText("On hold");
        run.click(R.id.incall_hold_button);
        run.waitForText("On a call");
        run.click(R.id.incall_mute_button);
        assertFalse(call.findViewById(R.id.incall_mute_button).isSelected());

        // the keypad's keys reach the other side as DTMF
        run.click(R.id.incall_keypad_button);
        run.click(R.id.button4);
        run.click(R.id.button2);
        run.waitUntil("Bob's side hears 4 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.dtmf(EMAIL).endsWith("42");
            }
        });
        run.click(R.id.incall_keypad_button);

        // half a minute untouched: the screen locks
        final View locker = call.findViewById(R.id.lockerOverlay);
        idleFor(30000);
        assertEquals(View.VISIBLE, locker.getVisibility());
        run.print();
        // the mistake: a tap on the locked screen, where Hang up shows, does nothing
        tap(call.findViewById(R.id.call_hangup));
        run.pass(500);
        assertEquals("connected", Backend.callState(EMAIL));
        // the slider unlocks it; locked again, its other side hangs up
        slide(locker, true);
        assertEquals(View.GONE, locker.getVisibility());
        idleFor(30000);
        assertEquals(View.VISIBLE, locker.getVisibility());
        slide(locker, false);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the hang-up at the stand-in", () -> !"connected".equals(Backend.callState(EMAIL)));
        assertEquals("none", Backend.callState(EMAIL));
    }

    private ElderixTabsMain start() throws Exception {
        return start(false);
    }

    private ElderixTabsMain start(boolean google) throws Exception {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new Microphone(record.getSampleRate());
            }
        });
        // the peer lets a call ring a while before it answers
        System.setProperty("stub.call.answer.ms", "4000");
        run = google ? AppRun.signedInGoogle(EMAIL, "secret", NUMBER) : AppRun.signedIn(EMAIL, "secret", NUMBER);
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) && ElderixApplication.getXmppService().getUniverse().connected;
            }
        });
        // a moment passes before the first tap (the clock of a Robolectric device starts at its boot)
        run.pass(1500);
        return tabs;
    }

    /**
     * The window manager tells a screen's window that it shows (Robolectric's window session never
     * does), so views that run only while seen, like the call timer, run.
     */
    private void shown(Activity screen) {
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        run.idle();
    }

    /** The list row that holds this view. */
    private static View rowOf(View v) {
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Slides the call screen's answer (left) or decline (right) tab across, all the way or only a
     * little.
     */
    private void slide(boolean answer, boolean far) {
        slide(run.screen().findViewById(R.id.call_incoming_tab), answer, far);
    }

    /** Slides the screen lock's unlock (left) or hang-up (right) tab all the way. */
    private void slide(View locker, boolean unlock) {
        slide(((ViewGroup) locker).getChildAt(0), unlock, true);
    }

    private void slide(final View tab, boolean answer, boolean far) {
        run.waitUntil("the tab laid out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.getWidth() > 0 && !tab.isLayoutRequested();
            }
        });
        int w = tab.getWidth();
        // the finger lands on the tab's icon (the left tab's icon is child 1, the right one's 4)
        android.graphics.Rect icon = new android.graphics.Rect();
        ((ViewGroup) tab).getChildAt(answer ? 1 : 4).getHitRect(icon);
        float y = icon.exactCenterY();
        float from = icon.exactCenterX();
        float to = answer ? (far ? w - 2 : w / 3f) : (far ? 2 : w * 2 / 3f);
        long t = android.os.SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            tab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        tab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, to, y, 0));
        System.out.println("[run] slide the " + (answer ? "left" : "right") + " tab" + (far ? "" : " a little"));
        run.idle();
    }

    /**
     * The device's microphone in a quiet room: silence, a frame as each comes due in real time
     * (Robolectric's own answers every read at once, and the app's capture loop would then send
     * without pause).
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private long due;

        Microphone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (due == 0) {
                due = System.nanoTime();
            }
            due += size * 1000000000L / sampleRate;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            java.util.Arrays.fill(data, offset, offset + size, (short) 0);
            return size;
        }
    }

    /** Time passes on the device with nothing touched (the screen's clock only). */
    private void idleFor(long millis) {
        System.out.println("[run] " + millis / 1000 + " s untouched");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** A finger taps the screen where this view shows. */
    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("[run] tap at " + x + "," + y);
        run.idle();
    }

    /** Taps the list row that holds this view. */
    private void tapRow(View v) {
        View row = rowOf(v);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        run.idle();
    }

    /** On the tabs: dials this number on the dialpad and calls it; the call screen opens. */
    private void callOut(ElderixTabsMain tabs, String digits) {
        tabs.getActionBar().getTabAt(0).select();
        run.idle();
        dial(digits);
        press('!');
        run.waitForScreen(LiveCall2.class);
    }

    /** Presses each key of the dialpad. */
    private void dial(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    /** Presses a dialpad key, as a finger does (a moment each): the button over the label that shows it ('!' call, '@' message, '<' delete). */
    private void press(char key) {
        View root = run.screen().getWindow().getDecorView();
        int id = key == '!' ? R.id.dialer_call_button : key == '@' ? R.id.dialer_sms_button : key == '<' ? R.id.dialer_del_button : 0;
        Button button = id != 0 ? (Button) root.findViewById(id) : keyButton(root, String.valueOf(key));
        if (button == null) {
            throw new AssertionError("No key " + key);
        }
        button.performClick();
        run.pass(200);
    }

    private static Button keyButton(View v, String digit) {
        if (v instanceof TextView && v.getId() == R.id.dialer_button_digit && digit.equals(((TextView) v).getText().toString())) {
            ViewGroup cell = (ViewGroup) v.getParent().getParent();
            for (int i = 0; i < cell.getChildCount(); i++) {
                if (cell.getChildAt(i) instanceof Button) {
                    return (Button) cell.getChildAt(i);
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = keyButton(((ViewGroup) v).getChildAt(i), digit);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

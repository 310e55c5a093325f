package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.Backend;
import unnamed.AccountManager2;
import unnamed.AppSettings;

/**
 * What the settings jobs do beside AppRun: sign in (also with a legacy Google account, as its
 * sign-in leaves it), open MainSettings from the tabs' options menu, go back, and work the widgets
 * of a settings row (its check box, its slider) as a finger does.
 */
final class SettingsRun {
    static final String EMAIL = "ann@mail.example";
    static final String PASSWORD = "secret";
    static final String NUMBER = "+12125550101";

    private SettingsRun() {
    }

    /** The app started signed in to an account of the service, on the tabs, connected. */
    static AppRun signedIn() throws Exception {
        AppRun run = AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
        connected(run);
        return run;
    }

    /**
     * The app started signed in with a legacy Google account, as NewAccount leaves it (the account
     * stored, the new-account setting off), on the tabs, connected.
     */
    static AppRun legacy() throws Exception {
        Backend.start();
        Backend.account(EMAIL, PASSWORD, NUMBER);
        AppSettings.instance.setNewTktnSetting(false);
        AccountManager2.INSTANCE.addGoogleAccount(EMAIL, PASSWORD);
        AppRun run = AppRun.noAccount();
        connected(run);
        return run;
    }

    private static void connected(final AppRun run) {
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", online(true));
    }

    /** Whether the account's connection is up (true) or down (false), at the backend and in the app. */
    static Callable<Boolean> online(final boolean online) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) == online
                        && ElderixApplication.getXmppService().getUniverse().connected == online;
            }
        };
    }

    /** Opens MainSettings from the options menu of the tabs, then the row with this label. */
    static <T extends Activity> T open(AppRun run, String row, Class<T> screen) {
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click(row);
        return run.waitForScreen(screen);
    }

    /** The back key on the top screen; the screen under it comes back. */
    static Activity back(AppRun run) {
        System.out.println("[run] back");
        run.screen().onBackPressed();
        return run.follow();
    }

    /** The row of the top screen's list that shows this label, as drawn now. */
    static View row(AppRun run, String label) {
        ListView list = (ListView) run.screen().findViewById(android.R.id.list);
        run.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), label)) {
                return list.getChildAt(i);
            }
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, label)) {
                return row;
            }
        }
        throw new AssertionError("No row \"" + label + "\"\n" + run.show());
    }

    /** Whether the check box of the row with this label is checked. */
    static boolean checked(AppRun run, String label) {
        return find(row(run, label), CompoundButton.class).isChecked();
    }

    /** Taps the check box of the row with this label. */
    static void tick(AppRun run, String label) {
        System.out.println("[run] tap the check box of \"" + label + "\"");
        find(row(run, label), CompoundButton.class).performClick();
        run.idle();
    }

    /** Drags the slider of the row with this label to this position and lets go. */
    static void slide(AppRun run, String label, int progress) {
        SeekBar bar = find(row(run, label), SeekBar.class);
        System.out.println("[run] slide \"" + label + "\" to " + progress);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        finger.onStopTrackingTouch(bar);
        run.idle();
    }

    /** Taps the radio button (or check box) that shows this text on the top screen's list. */
    static void tapButton(AppRun run, String text) {
        ListView list = (ListView) run.screen().findViewById(android.R.id.list);
        run.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            CompoundButton button = find(list.getChildAt(i), CompoundButton.class);
            if (button != null && text.equals(button.getText().toString())) {
                System.out.println("[run] tap \"" + text + "\"");
                button.performClick();
                run.idle();
                return;
            }
        }
        throw new AssertionError("No button \"" + text + "\"\n" + run.show());
    }

    /** Types this text into the field of the dialog shown. */
    static void typeInDialog(AppRun run, String text) {
        EditText field = find(AppRun.dialog().getWindow().getDecorView(), EditText.class);
        System.out.println("[run] type \"" + text + "\"");
        field.setText(text);
    }

    /** The value shown beside the label of a row. */
    static String value(AppRun run, String label) {
        View row = row(run, label);
        StringBuilder shown = new StringBuilder();
        texts(row, shown);
        return shown.toString().replaceFirst("^" + java.util.regex.Pattern.quote(label) + "\\s*\\|?\\s*", "").trim();
    }

    /** On the tabs: dials this number on the dialpad and taps its message button; the chat opens. */
    static MessagingActivity textFromDialpad(AppRun run, String digits) {
        dial(run, digits);
        System.out.println("[run] tap the message button");
        run.screen().findViewById(R.id.dialer_sms_button).performClick();
        return run.waitForScreen(MessagingActivity.class);
    }

    /** On the tabs: dials this number on the dialpad. */
    static void dial(AppRun run, String digits) {
        run.screen(ElderixTabsMain.class).selectTab(0);
        // a user looks at the screen for a moment (the app ignores taps within 1.2 s of its start)
        run.pass(1500);
        System.out.println("[run] dial " + digits);
        for (char c : digits.toCharArray()) {
            if (!pressKey(run.screen().getWindow().getDecorView(), String.valueOf(c))) {
                throw new AssertionError("No key " + c);
            }
            run.pass(100);
        }
    }

    /** Presses the dialpad key whose label shows this digit. */
    private static boolean pressKey(View v, String digit) {
        if (v instanceof TextView && v.getId() == R.id.dialer_button_digit && digit.equals(((TextView) v).getText().toString())) {
            ViewGroup cell = (ViewGroup) v.getParent().getParent();
            for (int i = 0; i < cell.getChildCount(); i++) {
                if (cell.getChildAt(i) instanceof Button) {
                    return cell.getChildAt(i).performClick();
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (pressKey(((ViewGroup) v).getChildAt(i), digit)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A call comes in from this number; the user swipes "Answer" and the call is up. */
    static LiveCall2 answerIncomingCall(final AppRun run, String from) {
        assertTrue(Backend.callUser(EMAIL, from, null));
        LiveCall2 call = run.waitForScreen(LiveCall2.class);
        run.waitForText("Incoming call");
        ViewGroup tab = (ViewGroup) call.findViewById(R.id.call_incoming_tab);
        View answer = null; // the answer handle: the left-most icon of the slider
        for (int i = 0; i < tab.getChildCount(); i++) {
            View v = tab.getChildAt(i);
            if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && (answer == null || v.getLeft() < answer.getLeft())) {
                answer = v;
            }
        }
        float x = answer.getLeft() + answer.getWidth() / 2f;
        float y = answer.getTop() + answer.getHeight() / 2f;
        System.out.println("[run] swipe \"Answer\"");
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, tab.getWidth() * 0.9f, y, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, tab.getWidth() * 0.9f, y, 0));
        run.waitForText("On a call");
        return call;
    }

    /** The media players the app made since watchPlayers. */
    private static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    /**
     * Watches the media the app plays, with the phone's volume up: each player it makes, with a
     * file it opens named by its path (the file the descriptor handed to the player has open);
     * every source plays a minute.
     */
    static void watchPlayers() {
        // the phone's ring and notification volumes are up (Robolectric starts the notification one at 0)
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        namePlayedFiles(RuntimeEnvironment.getApplication().getDir("ringes", 0).getAbsolutePath());
    }

    /** A descriptor handed to a player is named by the path of the file it has open whose path holds dir. */
    static void namePlayedFiles(final String dir) {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                File[] open = new File("/proc/self/fd").listFiles();
                for (File f : open == null ? new File[0] : open) {
                    try {
                        String target = Files.readSymbolicLink(f.toPath()).toString();
                        if (target.contains(dir)) {
                            return target;
                        }
                    } catch (Exception gone) {
                        // closed meanwhile
                    }
                }
                return fd.toString();
            }
        });
    }

    /** Whether a player of the app is playing the app tone file of this name now. */
    static Callable<Boolean> playing(final String file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowMediaPlayer player : players) {
                    DataSource source = player.getDataSource();
                    if (player.getState() == ShadowMediaPlayer.State.STARTED && source != null
                            && ReflectionHelpers.getField(source, "dataSource").toString().endsWith("/" + file)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** The user leaves the app (home key): the top screen pauses and stops. */
    static void leave(AppRun run) {
        System.out.println("[run] home key");
        ActivityController<?> top = controller(run, run.screen());
        top.userLeaving().pause().stop();
    }

    /** The user comes back to the app: the screen left comes back, and whatever it starts. */
    static Activity comeBack(AppRun run) {
        System.out.println("[run] back to the app");
        controller(run, run.screen()).restart().resume();
        return run.follow();
    }

    private static ActivityController<?> controller(AppRun run, Activity a) {
        return ReflectionHelpers.callInstanceMethod(run, "controllerOf", ClassParameter.from(Activity.class, a));
    }

    private static boolean shows(View v, String label) {
        if (v instanceof TextView && !(v instanceof CompoundButton) && label.equals(((TextView) v).getText().toString().trim())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package com.elderix.intandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the messaging and contacts jobs look at beside AppRun: a fragment of the screen on top (a
 * tab's page, a detail pane), the rows of its list, and the app's posted notifications.
 */
final class Screens {
    private Screens() {
    }

    /** The fragment of exactly this class on the activity, the last one added that is showing. */
    static <F extends Fragment> F fragment(Activity activity, Class<F> type) {
        F found = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f != null && f.getClass() == type && f.isAdded() && f.getView() != null) {
                found = type.cast(f);
            }
        }
        if (found == null) {
            throw new AssertionError("No " + type.getSimpleName() + " on " + activity.getClass().getSimpleName());
        }
        return found;
    }

    /** The fragment of exactly this class added under this tag (a detail pane: "tktnfragmentN"). */
    static <F extends Fragment> F fragment(Activity activity, Class<F> type, String tag) {
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        if (f == null || f.getClass() != type || f.getView() == null) {
            throw new AssertionError("No " + type.getSimpleName() + " " + tag + " on " + activity.getClass().getSimpleName());
        }
        return type.cast(f);
    }

    /** The list of a fragment's view. */
    static ListView list(Fragment fragment) {
        ListView list = find(fragment.getView(), ListView.class);
        if (list == null) {
            throw new AssertionError("No list on " + fragment.getClass().getSimpleName());
        }
        return list;
    }

    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each row of the list as its texts joined by " | ". */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** The texts a view shows, joined by " | ". */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        texts(v, out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Whether the row showing this text shows a text in red (the app's mark of unread and missed). */
    static boolean inRed(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return red(list.getAdapter().getView(i, null, list));
            }
        }
        throw new AssertionError("No row \"" + text + "\" in " + rows);
    }

    private static boolean red(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getCurrentTextColor() == Color.RED) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (red(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the view with this id in a fragment's view (where the screen holds several). */
    static void click(AppRun run, Fragment fragment, int id) {
        View v = fragment.getView().findViewById(id);
        System.out.println("[run] click " + v.getResources().getResourceEntryName(id)
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        v.performClick();
        run.idle();
    }

    /** Clicks the view with this id in the first row of the list that shows this text. */
    static void clickInRow(AppRun run, AdapterView<?> list, String text, int id) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                System.out.println("[run] click " + list.getResources().getResourceEntryName(id) + " of row \"" + rows.get(i) + "\"");
                list.getAdapter().getView(i, null, list).findViewById(id).performClick();
                run.idle();
                return;
            }
        }
        throw new AssertionError("No row \"" + text + "\" in " + rows);
    }

    /** Ticks the check box of the first row of the list that shows this text. */
    static void check(AppRun run, AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                CompoundButton box = find(list.getAdapter().getView(i, null, list), CompoundButton.class);
                System.out.println("[run] tick \"" + rows.get(i) + "\"");
                box.performClick();
                run.idle();
                return;
            }
        }
        throw new AssertionError("No row \"" + text + "\" in " + rows);
    }

    /** Clicks the first row of the list that shows this text. */
    static void clickRow(AppRun run, AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                System.out.println("[run] click row \"" + rows.get(i) + "\"");
                int position = i + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
                View row = list.getAdapter().getView(i, null, list);
                // a row that takes its own taps (a button-like row) gets the tap, others go to the list
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, position, list.getAdapter().getItemId(i));
                }
                run.idle();
                return;
            }
        }
        throw new AssertionError("No row \"" + text + "\" in " + rows);
    }

    /** Presses Back on the top screen and follows where it leads. */
    static void back(AppRun run) {
        System.out.println("[run] back");
        run.screen().onBackPressed();
        run.follow();
    }

    /**
     * Presses Home: the top screen is paused and stopped as when another app comes in front; the
     * next screen the app opens comes on top of it.
     */
    @SuppressWarnings("unchecked")
    static void home(AppRun run) {
        System.out.println("[run] home");
        Activity top = run.screen();
        for (ActivityController<? extends Activity> c : (List<ActivityController<? extends Activity>>) ReflectionHelpers
                .getField(run, "screens")) {
            if (c.get() == top) {
                c.pause().stop();
                ((Set<Object>) ReflectionHelpers.getField(run, "stopped")).add(c);
            }
        }
        run.idle();
    }

    /** Taps the notification posted under this id: its intent is sent, and the run follows the screen it opens. */
    static Activity tap(AppRun run, int id) {
        Notification n = notification(id);
        if (n == null) {
            throw new AssertionError("No notification " + id + " in " + notifications());
        }
        System.out.println("[run] tap notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
        return run.startActivity(shadowOf(n.contentIntent).getSavedIntent());
    }

    /** The notifications the app has posted, each as its title and text. */
    static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    /** The notification posted under this id, or null. */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}

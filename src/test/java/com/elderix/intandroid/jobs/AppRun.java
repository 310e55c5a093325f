package com.elderix.intandroid.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;
import unnamed.AccountInfoImpl;
import unnamed.AccountManager2;
import unnamed.AppSettings;

/**
 * One run of the app as a device runs it, for the job tests: the stand-in backend in this process,
 * the Application from the manifest, the launcher activity, and each activity the app starts after
 * it. Time on the main looper goes on with real time while a run waits (the connection runs on real
 * threads). Screens are printed as they are reached.
 */
public final class AppRun {
    /** How long a wait lasts unless told. */
    public static final long TIMEOUT_MS = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Screens not started: under another one (paused and stopped), or finished in onCreate. */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Screens opened for a result: the asking activity and the request code. */
    private final Map<ActivityController<? extends Activity>, Object[]> resultTo = new HashMap<>();
    /** Who asks for the result of the screen being opened, and its request code; else null. */
    private Object[] requester;
    /** Intent-sender requests already seen (Robolectric sends them). */
    private final Set<IntentSenderRequest> sent = new HashSet<>();
    private final List<String> history = new ArrayList<>();
    /** The text view of the link clickLink follows. */
    private TextView linkView;
    /** The last toast printed. */
    private static Toast lastToast;

    private AppRun() {
    }

    /**
     * Starts the backend with this account (number may be null), stores the account in the app as a
     * sign-in leaves it, and launches the app.
     */
    public static AppRun signedIn(String email, String password, String number) throws Exception {
        Backend.start();
        Backend.account(email, password, number);
        AccountManager2.INSTANCE.addAccount(new AccountInfoImpl(email, password));
        return launch();
    }

    /**
     * A legacy install: starts the backend with this account (number may be null), stores it in
     * the app as a Google account, as the legacy sign-in screen (NewAccount) does, and launches.
     */
    public static AppRun signedInGoogle(String email, String password, String number) throws Exception {
        Backend.start();
        Backend.account(email, password, number);
        AppSettings.instance.setNewTktnSetting(false);
        AccountManager2.INSTANCE.addGoogleAccount(email, password);
        return launch();
    }

    /** Starts the backend and launches the app with no account stored, as after installing it. */
    public static AppRun noAccount() throws Exception {
        Backend.start();
        return launch();
    }

    private static AppRun launch() {
        AppRun run = new AppRun();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(run.app.getPackageName());
        run.open(main);
        return run;
    }

    /** Stops the backend (every connection to it ends). */
    public void stop() {
        Backend.stop();
    }

    // ---- screens ---------------------------------------------------------------------------------

    /** The screen on top: the last one opened that is not finishing. */
    public Activity screen() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The top screen, which must be of this class. */
    public <T extends Activity> T screen(Class<T> type) {
        Activity a = screen();
        if (!type.isInstance(a)) {
            throw new AssertionError("On " + name(a) + ", not " + type.getSimpleName());
        }
        return type.cast(a);
    }

    /**
     * Opens every activity started since the last call, as Android would; finished screens are
     * closed. Returns the top screen.
     */
    public Activity follow() {
        idle();
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            // a screen that started another app's screen through an intent sender (the store's
            // purchase screen): the screen it started, next in line, answers it
            IntentSenderRequest sender = shadowOf(c.get()).getLastIntentSenderRequest();
            if (sender != null && sent.add(sender)) {
                requester = new Object[] {c.get(), sender.requestCode};
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult");
            if (requester == null && forResult != null && forResult.intent == next && forResult.requestCode >= 0) {
                requester = new Object[] {screen(), forResult.requestCode};
            }
            open(next);
            requester = null;
            idle();
        }
        closeFinished(null);
        return screen();
    }

    /** Starts an activity from outside the app (the system, another app), as the next screen. */
    public Activity startActivity(Intent intent) {
        open(intent);
        return follow();
    }

    /** The screens opened so far, by simple class name, in order (closed ones too); intents for other apps as action and data. */
    public List<String> history() {
        return history;
    }

    /** Waits (following started activities) until the top screen is of this class. */
    public <T extends Activity> T waitForScreen(final Class<T> type) {
        waitUntil("screen " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(follow());
            }
        });
        return type.cast(screen());
    }

    private void open(Intent intent) {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            System.out.println("[run] to another app: " + describe(intent));
            history.add(describe(intent));
            return;
        }
        Activity top = screen();
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        ActivityController<? extends Activity> existing = null;
        if (top != null && top.getClass().getName().equals(info.name) && singleTop) {
            existing = controllerOf(top);
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : screens) {
                if (c.get().getClass().getName().equals(info.name) && !c.get().isFinishing()) {
                    existing = c;
                }
            }
        }
        if (existing != null) {
            // the screens above it close; it gets the intent
            for (int i = screens.size() - 1; screens.get(i) != existing; i--) {
                screens.get(i).get().finish();
            }
            System.out.println("[run] new intent to " + name(existing.get()) + ": " + describe(intent));
            if (existing.get().isResumed()) {
                existing.pause();
            }
            closeFinished(intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            intent.setClassName(app, info.name);
            System.out.println("[run] start " + type.getSimpleName() + " " + describe(intent));
            ActivityController<? extends Activity> below = top == null ? null : controllerOf(top);
            if (below != null && top.isResumed()) {
                below.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            screens.add(c);
            history.add(type.getSimpleName());
            if (requester != null && requester[0] != null) {
                resultTo.put(c, requester);
            }
            c.create();
            if (c.get().isFinishing()) {
                // never shown: the screen below stays paused until this one closes
                stopped.add(c);
                return;
            }
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
            print(c.get());
            if (below != null && !stopped.contains(below)) {
                below.stop();
                stopped.add(below);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        if (intent.getComponent() != null) {
            ActivityInfo info = new ActivityInfo();
            info.name = intent.getComponent().getClassName();
            try {
                info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (Exception ignored) {
            }
            return info;
        }
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        return ri == null || !app.getPackageName().equals(ri.activityInfo.packageName) ? null : ri.activityInfo;
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new AssertionError("not a screen of this run: " + a);
    }

    /**
     * Closes the screens that finished as Android does: each is paused, the one then on top comes
     * back (restarted if stopped, given the intent if one, the results, then resumed), and only then
     * are the finished ones stopped and destroyed.
     */
    private void closeFinished(Intent intent) {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            Activity a = c.get();
            if (a.isFinishing() || a.isDestroyed()) {
                if (a.isResumed()) {
                    c.pause();
                }
                finished.add(c);
                screens.remove(c);
            }
        }
        Activity top = screen();
        ActivityController<? extends Activity> back = top == null || top.isResumed()
                || finished.isEmpty() && intent == null ? null : controllerOf(top);
        if (back != null && stopped.remove(back)) {
            System.out.println("[run] back to " + name(top));
            back.restart();
        }
        if (back != null && intent != null) {
            back.newIntent(intent);
        }
        for (ActivityController<? extends Activity> c : finished) {
            Activity a = c.get();
            Object[] to = resultTo.remove(c);
            if (to != null && !((Activity) to[0]).isFinishing()) {
                System.out.println("[run] result " + shadowOf(a).getResultCode() + " to " + name((Activity) to[0]));
                shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1], shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
            }
        }
        if (back != null) {
            back.resume();
            print(top);
        }
        for (ActivityController<? extends Activity> c : finished) {
            if (!c.get().isDestroyed()) {
                if (!stopped.contains(c)) {
                    c.stop();
                }
                c.destroy();
            }
            stopped.remove(c);
        }
    }

    // ---- input -----------------------------------------------------------------------------------

    /** Clicks the view with this id on the top screen. */
    public AppRun click(int id) {
        View v = screen().findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + id + " on " + name(screen()));
        }
        System.out.println("[run] click " + label(v));
        v.performClick();
        idle();
        return this;
    }

    /** Clicks the row or the visible view showing this text on the top screen (or on the dialog shown). */
    public AppRun click(String text) {
        AdapterView<?> list = list(root());
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) != null) {
                    System.out.println("[run] click row \"" + text + "\"");
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    idle();
                    return this;
                }
            }
        }
        View v = find(root(), text);
        if (v == null) {
            throw new AssertionError("No \"" + text + "\" on " + name(screen()) + "\n" + show());
        }
        System.out.println("[run] click \"" + text + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
        return this;
    }

    /** Follows the link (a tkti:, tkts:, http: span in a text) whose address contains this, on the top screen or its dialog. */
    public AppRun clickLink(String address) {
        URLSpan span = link(root(), address);
        if (span == null) {
            throw new AssertionError("No link " + address + " on " + name(screen()) + "\n" + show());
        }
        System.out.println("[run] click link " + span.getURL());
        span.onClick(linkView);
        idle();
        return this;
    }

    private URLSpan link(View v, String address) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                if (span.getURL().contains(address)) {
                    linkView = (TextView) v;
                    return span;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                URLSpan found = link(((ViewGroup) v).getChildAt(i), address);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the options-menu item with this id on the top screen, as the menu key and a tap do. */
    public AppRun menu(int itemId) {
        Activity a = screen();
        // the menu as Android builds it when the menu key opens it: the screen's and its fragments'
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = item(menu, itemId);
        if (item == null || !item.isVisible()) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                items.append(' ').append(menu.getItem(i).getItemId()).append(" \"").append(menu.getItem(i).getTitle()).append('"');
            }
            throw new AssertionError("No menu item " + itemId + " on " + name(a) + "; it has" + items);
        }
        System.out.println("[run] menu item " + itemId + " \"" + item.getTitle() + "\"");
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return this;
    }

    /** The item with this id in the menu or one of its submenus. */
    private static MenuItem item(Menu menu, int itemId) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.getItemId() == itemId ? item : item.hasSubMenu() ? item(item.getSubMenu(), itemId) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view with this id inside the list row showing this text (a row's check box). */
    public AppRun clickInRow(String text, int viewId) {
        AdapterView<?> list = list(root());
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null && row.findViewById(viewId) != null) {
                System.out.println("[run] click " + label(row.findViewById(viewId)) + " in row \"" + text + "\"");
                row.findViewById(viewId).performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("No row \"" + text + "\" with view " + viewId + " on " + name(screen()) + "\n" + show());
    }

    /** Clicks row n of the first visible list on the top screen (or its dialog). */
    public AppRun clickRow(int position) {
        AdapterView<?> list = list(root());
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() <= position) {
            throw new AssertionError("No row " + position + " on " + name(screen()) + "\n" + show());
        }
        View row = list.getAdapter().getView(position, null, list);
        System.out.println("[run] click row " + position);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return this;
    }

    private static AdapterView<?> list(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The back key on the top screen. */
    public AppRun back() {
        System.out.println("[run] back");
        screen().onBackPressed();
        follow();
        return this;
    }

    /** Types this text into the field with this id. */
    public AppRun type(int id, String text) {
        TextView field = (TextView) screen().findViewById(id);
        field.setText(text);
        return this;
    }

    /** The view on the top screen (or the dialog shown) whose text contains this, or null. */
    public View find(String text) {
        return find(root(), text);
    }

    /** The view showing exactly this text, else the first whose text contains it. */
    private static View find(View v, String text) {
        View exact = find(v, text, true);
        return exact != null ? exact : find(v, text, false);
    }

    private static View find(View v, String text, boolean exact) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString();
            if (exact ? shown.trim().equals(text) : shown.contains(text)) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : screen().getWindow().getDecorView();
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The app's foreground notification as texts (ticker, title, text, actions), or "" with none. */
    public String notification() {
        XmppService service = ElderixApplication.getXmppService();
        Notification n = service == null ? null : shadowOf(service).getLastForegroundNotification();
        if (n == null || shadowOf(service).isForegroundStopped()) {
            return "";
        }
        StringBuilder s = new StringBuilder().append(n.tickerText).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
            s.append(" | [").append(action.title).append(']');
        }
        return s.toString();
    }

    // ---- time ------------------------------------------------------------------------------------

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass, on the main looper's clock and for real. */
    public void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** Waits until the condition holds, or fails after TIMEOUT_MS. */
    public void waitUntil(String what, Callable<Boolean> condition) {
        waitUntil(what, condition, TIMEOUT_MS);
    }

    public void waitUntil(String what, Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what + "; on screen:\n" + show());
                }
                pass(100);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("[run] " + what);
    }

    /** Waits until the top screen (or its dialog, or a toast) shows this text. */
    public void waitForText(final String text) {
        waitUntil("\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                follow();
                return find(text) != null || ShadowToast.getLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().contains(text);
            }
        });
        print();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- what a screen shows -----------------------------------------------------------------------

    /** Prints the top screen. */
    public void print() {
        System.out.println(show());
    }

    private static void print(Activity a) {
        System.out.println(show(a));
    }

    /** What the top screen shows: title, texts and buttons, list rows, tabs, a dialog, the last toast. */
    public String show() {
        return show(screen());
    }

    private static String show(Activity a) {
        StringBuilder out = new StringBuilder();
        if (a == null) {
            return "== (no screen)";
        }
        out.append("== ").append(name(a)).append(": \"").append(a.getTitle()).append("\"\n");
        ActionBar bar = a.getActionBar();
        if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            out.append("   tabs: ").append(bar.getTabCount()).append(", selected ").append(bar.getSelectedNavigationIndex())
                    .append('\n');
        }
        texts(a.getWindow().getDecorView(), out, "   ");
        Dialog d = dialog();
        if (d != null) {
            out.append("   -- dialog");
            if (d instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) d).getTitle();
                if (title != null && title.length() > 0) {
                    out.append(" \"").append(title).append('"');
                }
            }
            out.append('\n');
            texts(d.getWindow().getDecorView(), out, "   | ");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.append("   toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            int n = adapter == null ? 0 : adapter.getCount();
            out.append(indent).append("list, ").append(n).append(" rows\n");
            for (int i = 0; i < n && i < 30; i++) {
                StringBuilder row = new StringBuilder();
                View item = adapter.getView(i, null, (ViewGroup) v);
                texts(item, row, "");
                out.append(indent).append("  ").append(i).append(": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(indent).append(kind(v)).append(text.toString().trim().replace("\n", " / ")).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out, indent);
            }
        }
    }

    private static String kind(View v) {
        if (v instanceof android.widget.EditText) {
            return "[field] ";
        }
        if (v instanceof android.widget.CompoundButton) {
            return (((android.widget.CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
        }
        if (v instanceof android.widget.Button) {
            return "[button] ";
        }
        return "";
    }

    private static String label(View v) {
        String id;
        try {
            id = v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            id = String.valueOf(v.getId());
        }
        return v instanceof TextView ? id + " \"" + ((TextView) v).getText() + "\"" : id;
    }

    private static String name(Activity a) {
        return a == null ? "(no screen)" : a.getClass().getSimpleName();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getAction() != null) {
            s.append(intent.getAction());
        }
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        return s.toString().trim();
    }
}

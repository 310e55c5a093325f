/*
 * Collects analytics events from app code and hands each one to
 * ElderixApplication.offerTrackingEvent, usually off the calling thread. The single instance
 * starts a background HandlerThread in its constructor; once that thread's looper is ready it
 * stores a Handler, and post routes queued Runnables through it, or through UiThreads while the
 * Handler is still unset. The public track methods turn app actions into a name, an id tag and
 * optional parameters, building either a TrackingEvent or a PageEvent. It also remembers the last
 * main screen shown, which getCurrentScreen returns.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.elderix.intandroid.ElderixApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnalyticsTracker {

    static final Logger logger = LoggerFactory.getLogger(AnalyticsTracker.class);

    /**
     * Created eagerly when the class loads, so the background thread starts at that moment; the
     * private constructor keeps this the only instance.
     */
    public static final AnalyticsTracker instance = new AnalyticsTracker();

    /**
     * Holds the last activity simple name found in screens; starts as N/A and is left unchanged by
     * activities outside that set.
     */
    private static String currentScreen = "N/A";
    /**
     * Only these simple names update currentScreen; any other activity is still reported as a page
     * but does not change it.
     */
    private static final Set<String> screens = new HashSet<>(Arrays.asList(
            "Dialer", "Recents", "Contacts", "Favorites"));

    /**
     * Background-priority thread that runs queued tracking work; started in the constructor and
     * stopped by shutdown.
     */
    private final HandlerThread backgroundThread = new HandlerThread("background-reporter", Process.THREAD_PRIORITY_BACKGROUND) {
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // Runs on the new thread once its looper exists; until then handler stays null and
            // post takes the fallback path.
            handler = new Handler(getLooper());
        }
    };

    Handler handler;

    private AnalyticsTracker() {
        backgroundThread.start();
    }

    public static void setUp() {
        // nothing
    }

    public static void tearDown() {

    }

    public final void trackActivity(final Activity activity) {

        // The simple name is read on the calling thread and captured for the queued page event.
        final String simpleName = activity.getClass().getSimpleName();
        if (screens.contains(simpleName)) {
            currentScreen = simpleName;
        }

        post(new Runnable() {
            @Override
            public void run() {
                ElderixApplication.offerTrackingEvent(new PageEvent(simpleName));
                activity.getComponentName().flattenToShortString();
            }
        });
    }

    public final void trackEvent(String name, String id) {
        this.postEvent(name, id, null);
    }

    public final void trackSipRegistration(final String id) {
        this.postEvent("SipRegNew", id, null);
    }

    /**
     * Used by most track methods; the TrackingEvent is only constructed when the Runnable runs on
     * the background side, not when postEvent is called.
     */
    private void postEvent(final String name, final String id, final Map<String, String> params) {
        post(new Runnable() {
            @Override
            public void run() {
                ElderixApplication.offerTrackingEvent(new TrackingEvent(name, id, params));
            }
        });
    }

    public final void trackWithContext(Context context, String name) {
        this.dispatchEvent(context, name, true);
    }

    /**
     * A null context is replaced with the application context. With handleInBackground true the
     * page event goes through a SendEventTask on the queue; with false sendEvent runs at once on
     * the caller's thread, as trackSignOut does.
     */
    private void dispatchEvent(Context context, String name, boolean handleInBackground) {
        if (context == null) {
            context = ElderixApplication.getAppContext();
        }

        if (handleInBackground) {
            post(new SendEventTask(this, context, name));
        } else {
            sendEvent(name);
        }
    }


    /**
     * Package-level so SendEventTask can call it; offers the event on whatever thread calls it.
     */
    static void sendEvent(String name) {
        ElderixApplication.offerTrackingEvent(new PageEvent(name));
    }

    public final void trackInboundCall(TrackingChannel channel) {

        // Each channel maps to an id with its own suffix, e.g. GVoice gives Call with id in-gv;
        // TrackingChannelTktnSip matches no case, so nothing is posted for it.
        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Call", "in-gv", null);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Call", "in-gt", null);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Call", "in-fb", null);
                break;
        }
    }

    public final void trackOutboundCall(TrackingChannel channel) {

        // Same mapping as trackInboundCall with an out- prefix; the other call and message methods
        // below follow this pattern with their own prefixes.
        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Call", "out-gv", null);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Call", "out-gt", null);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Call", "out-fb", null);
                break;
        }
    }

    public final void trackCallOver(TrackingChannel channel, Map<String, String> params) {

        switch (channel) {
            case TrackingChannelGVoice:
                // Unlike the in, out and live call events, over and failed events pass the
                // caller's params along.
                this.postEvent("Call", "over-gv", params);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Call", "over-gt", params);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Call", "over-fb", params);
                break;
        }

    }

    public final void trackCallFailed(TrackingChannel channel, Map<String, String> params) {

        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Call", "failed-gv", params);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Call", "failed-gt", params);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Call", "failed-fb", params);
                break;
        }

    }

    public final void trackCallLive(TrackingChannel channel) {

        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Call", "live-gv", null);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Call", "live-gt", null);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Call", "live-fb", null);
                break;
        }

    }

    public final void trackInitialLogin(String tag) {

        this.postEvent("initial-login", tag, null);
    }

    public final void trackLaunch(boolean stored) {

        // stored true gives first, false gives subsequent, posted under the /launch name.
        String tag = stored ? "first" : "subsequent";
        this.postEvent("/launch", tag, null);
    }

    public final void trackMessageSent(TrackingChannel channel, Map<String, String> params) {

        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Message", "sent-gv", params);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Message", "sent-gt", params);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Message", "sent-fb", params);
                break;
        }
    }

    public final void trackMessageReceived(TrackingChannel channel, Map<String, String> params) {

        switch (channel) {
            case TrackingChannelGVoice:
                this.postEvent("Message", "received-gv", params);
                break;
            case TrackingChannelGTalk:
                this.postEvent("Message", "received-gt", params);
                break;
            case TrackingChannelFacebook:
                this.postEvent("Message", "received-fb", params);
                break;
        }

    }

    public final void trackSignOut(Context context) {

        this.dispatchEvent(context, "SignOut", false);
    }


    public final void trackUiEvent(String tag) {

        this.postEvent("ui", tag, null);
    }

    public final void trackInvite(Map<String, String> params) {
        this.postEvent("Invite", "sent", params);
    }

    /**
     * Reads handler once into a local so the null check and the post use the same value. Before
     * onLooperPrepared has set it, the Runnable goes to UiThreads.instance.executeInBackground;
     * once set, any exception from handler.post is logged and that event is dropped.
     */
    private void post(Runnable runnable) {

        Handler handler = this.handler;
        if (handler == null) {
            UiThreads.instance.executeInBackground(runnable);
        } else {
            try {
                handler.post(runnable);
            } catch (Exception e) {
                logger.info("Cannot post message", e);
            }
        }
    }

    public static String getCurrentScreen() {
        return currentScreen;
    }

    public final void shutdown() {
        // Quits the looper so the background thread ends, ignoring any exception. handler is not
        // cleared, so later posts still go to the same Handler.
        try { backgroundThread.quit(); } catch (Exception e) { }
    }


}

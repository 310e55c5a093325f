package com.elderix.intandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elderix.intandroid.amzlogin.loginscreens.auth.ContactsSyncAdapterService;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.launcher.SplashActivity;
import com.elderix.intandroid.ui.login.LoadingOverlay;
import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;

import unnamed.AccountSession;
import unnamed.AppEvent;
import unnamed.AppFlags;
import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.AnalyticsTracker;
import unnamed.ActivityThemer;
import unnamed.AreaCodeRegistry;
import unnamed.AttachmentFactory;
import unnamed.AttachmentFactoryRegistry;
import unnamed.AvatarLoader3;
import unnamed.BaseConnection;
import unnamed.ConnectionHolder;
import unnamed.ContactBunch;
import unnamed.ContactManager;
import unnamed.ContactRequest;
import unnamed.CrashLogHandler;
import unnamed.DnsResolver;
import unnamed.EarlyInit;
import unnamed.EventBatcher;
import unnamed.MessageDispatcher;
import unnamed.EventDeliveryWorker;
import unnamed.EventTracker;
import unnamed.ForegroundNotifier;
import unnamed.GeoLocator;
import unnamed.HandlerRegistry;
import unnamed.InCallAudioManager;
import unnamed.LocationCache;
import unnamed.LoginFailureReceivers;
import unnamed.PhoneNumber2;
import unnamed.PresenceFeature;
import unnamed.PresenceMode;
import unnamed.ServerConfig;
import unnamed.RequestSigner;
import unnamed.ServiceBinder;
import unnamed.ServiceRefCounter;
import unnamed.StringUtils;
import unnamed.UiThreads;
import unnamed.XmppEventTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElderixApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final Logger log = LoggerFactory.getLogger(ElderixApplication.class.getSimpleName());

    /**
     * Holds at most 500 events; offerTrackingEvent drops new events instead of blocking once it is
     * full.
     */
    private final static ArrayBlockingQueue<AppEvent> eventQueue = new ArrayBlockingQueue<>(500);
    private final static EventDeliveryWorker eventDispatcher = new EventDeliveryWorker(eventQueue);
    /**
     * Every executor added here is shut down with shutdownNow in stopAppAndExit just before the
     * process exits.
     */
    private final static LinkedList<ExecutorService> executors = new LinkedList<ExecutorService>();

    public static boolean signedOutFlag = false;

    /**
     * These counters feed isActivityVisible and lastBackgroundTime; the lifecycle callbacks never
     * let them go below zero.
     */
    private static int resumedActivityCount = 0;
    private static int startedActivityCount = 0;
    public static long lastBackgroundTime = 0;

    private static Context appContext;

    static XmppService xmppService;
    private boolean xmppStarted;

    /**
     * Backed by the "exit" native library loaded in the constructor; if that load failed, a call
     * here throws UnsatisfiedLinkError.
     */
    static native void exitNow();

    /**
     * Binding publishes the service in xmppService only after ensureStarted runs its callback, so
     * getXmppService may return null for a while after the bind.
     */
    private final ServiceConnection xmppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder xmppBinder = (ServiceBinder) binder;
            final XmppService service = xmppBinder.getService();
            service.ensureStarted(new Runnable() {
                @Override
                public void run() {
                    xmppService = service;

                    // Now let's notify event tracker!
                    EventTracker sink = EventBatcher.getSink();
                    if (sink instanceof XmppEventTracker) {
                        sink.configure(service);
                    }

                    ForegroundNotifier.INSTANCE.start(service);

                    LoggerFactory.getLogger(ElderixApplication.class).warn("Posting universe bound notification");

                    // post the notification asynchronously
                    String bunch = MessageDispatcher.instance.createBunch();
                    MessageDispatcher.instance.notifyAsync(this, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", bunch);

                    // When nothing holds the service in use, an idle check is scheduled so the
                    // service does not stay up with no client.
                    if (!ServiceRefCounter.INSTANCE.isInUse()) {
                        service.scheduleIdleCheck();
                    }
                }
            });

            // Registered on every connect, so a reconnect registers the "fill-new-xmpp-contact"
            // handler again.
            HandlerRegistry.INSTANCE.register("fill-new-xmpp-contact", new AttachmentFactory(){
                @Override
                public Map<String, Object> create(Map<String, Object> attachments) {
                    // fill a xmpp-specific info into the contact
                    ContactRequest req = (ContactRequest) attachments.get("contact");
                    // If no contact matches the number, the request keeps its own display name and
                    // group; the handler always returns null.
                    PhoneNumber2 pn = PhoneNumber2.fromRaw(req.getJid());
                    ContactBunch bunch = ContactManager.INSTANCE.findByNumber(pn);
                    if(bunch != null){
                        req.setNickname(bunch.getDisplayName());
                        req.setGroup(bunch.getGroup());
                    }
                    return null;
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Clearing the field first makes callers such as isXmppOnline see no service before
            // the sink is reset.
            xmppService = null;
            EventBatcher.getSink().configure();
        }
    };

    public static Intent tabsIntent(Context ctx) {
        return new Intent(ctx, ElderixTabsMain.class);
    }

    public static void startTabsMain(Context ctx) {
        Intent intent = tabsIntent(ctx);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    private static WifiManager.WifiLock wifiLock;

    /**
     * A failed load of the "exit" library is only printed, so the app still starts; later native
     * exit calls will then fail.
     */
    public ElderixApplication() {
        try {
            System.loadLibrary("exit");
        } catch(Error ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the internal state
        appContext = getApplicationContext();

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        // Runs two seconds after creation so the stored sign-in state can be checked; any state
        // other than SIGNED_IN signs out and exits the process.
        UiThreads.postToUiDelayed(new Runnable() {
            @Override
            public void run() {
                LoggerFactory.getLogger(ElderixApplication.class).info("Verifying if app is signed out ");

                switch (AppSettings.instance.getSignInState()) {
                    case SIGNED_IN:
                        break;
                    default:
                        LoggerFactory.getLogger(ElderixApplication.class)
                                .error("Application has been created, but the state reported signed out, close it ");
                        signOut();
                        break;
                }

            }
        }, 2000);

        // The handler creates the "persprops" folder on each call and returns its absolute path
        // under the key "strval".
        HandlerRegistry.INSTANCE.register("-whar storage, whar?", new AttachmentFactory() {
            @Override
            public Map<String, Object> create(Map<String, Object> attachments) {
                Map<String, Object> map = new HashMap<>();
                File f = new File(getFilesDirPath(), "persprops");
                f.mkdirs();
                map.put("strval", f.getAbsolutePath());
                return map;
            }
        });

        AppLog.init();
        CrashLogHandler.install();

        // The override is switched on right away, while the resolver is configured on a background
        // thread, so early lookups may run before that setup finishes.
        DnsResolver.enableOverride();
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                DnsResolver.configureResolver();
            }
        });

        BaseConnection.appInitialized = true;
        EarlyInit.run();

        ServerConfig.INSTANCE.init(appContext);

        AttachmentFactoryRegistry.INSTANCE.increment();

        AreaCodeRegistry.instance.loadAsync();

        NativeAudio.instance.initStatics();

        LocationCache.INSTANCE.refresh();

        // This runs before the event sink is set below, so an early service connection may find a
        // different sink than the one set after it.
        startXmppIfNeeded();

        executors.add(ActivityThemer.newSingleThreadExecutor(eventDispatcher));
        EventBatcher.setSink(ActivityThemer.newTransport());

        IntentFilter filter = new IntentFilter("com.elderix.service.CALL_CHANGED");
        appContext.registerReceiver(LiveCall2.incomingCallReceiver, filter);
        appContext.registerReceiver(LoginFailureReceivers.receiver, new IntentFilter("com.elderix.service.xmpp.FAILURE"));

        // Allows every operation on the calling thread; an Error from StrictMode is swallowed so
        // startup goes on.
        try {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
        } catch (Error e) {
        }
        LoggerFactory.getLogger(ElderixApplication.class).info("Getting WiFi lock");
        // The lock is static and is only created once per process; stopAppAndExit releases it and
        // sets it back to null.
        if (wifiLock == null) {
            wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "com.elderix.intandroid.wifi");
            wifiLock.acquire();
        }
        InCallAudioManager.INSTANCE.init();

        // The geo lookup only runs when the country code or the stored location is missing.
        if (StringUtils.isEmpty(AppSettings.instance.getCountryCode()) || StringUtils.isEmpty(GeoLocator.getLocation())) {
            UiThreads.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    String request = "version=" + AppSettings.instance.getAppVersionName();

                    try {
                        URL url = new URL("https://geo.example/geo");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Ampersands in the request are swapped for newlines before signing, e.g.
                        // "a=1&b=2" is signed as "a=1\nb=2".
                        RequestSigner.instance.sign(request.replace('&', '\n'), connection);

                        int rspCode = connection.getResponseCode();
                        // Any status above 299 is logged and ignored, so the stored settings stay
                        // unchanged.
                        if (rspCode > 299) {
                            // error response
                            LoggerFactory.getLogger(ElderixApplication.class).info("Server responded {}", rspCode);
                        } else {
                            Map<String, String> rsp = StringUtils.readKeyValues(connection.getInputStream());

                            AppSettings settings = AppSettings.instance;

                            if (StringUtils.isEmpty(settings.getCountryCode())) {
                                String country = rsp.get("country");
                                String phonePrefix = rsp.get("phone");
                                // Makes sure the prefix starts with a plus sign, e.g. "1" becomes
                                // "+1". A missing "phone" key throws NullPointerException, which
                                // the RuntimeException handler below logs.
                                if (!phonePrefix.startsWith("+")) {
                                    phonePrefix = "+" + phonePrefix;
                                }
                                settings.setCountry(country, phonePrefix);
                            }

                            String loc = rsp.get("loc");

                            GeoLocator geoLocator = GeoLocator.getInstance();
                            geoLocator.setLocation(loc);
                        }
                    } catch (IOException e) {
                        LoggerFactory.getLogger(ElderixApplication.class).info("Cannot perform check", e);
                    } catch(RuntimeException e) {
                        LoggerFactory.getLogger(ElderixApplication.class).info("Cannot perform check", e);
                    }
                }
            });

        }

        registerActivityLifecycleCallbacks(this);
        LoggerFactory.getLogger(ElderixApplication.class).info("Application has been created");
    }

    /**
     * Runs at most once per instance, because xmppStarted stays true after the first start. If the
     * user is not signed in and the splash has not been shown yet, the method returns without
     * starting, and a later call may try again.
     */
    public final void startXmppIfNeeded() {
        if (!xmppStarted) {
            LoggerFactory.getLogger(ElderixApplication.class).info("Check if we should start xmpp service");

            switch (AppSettings.instance.getSignInState()) {
                case SIGNED_IN:
                    break;
                default:
                    // allow startup if the splash has been shown
                    if (SplashActivity.isSplashShown()) {
                        break;
                    }
                    return;
            }

            LoggerFactory.getLogger(ElderixApplication.class).info("Starting XMPP service, v {}", AppSettings.instance.getAppVersionName());

            // The service is both started and bound, so it keeps running even after the binding
            // ends.
            startService(new Intent(this, XmppService.class));
            bindService(new Intent(this, XmppService.class), xmppConnection, Context.BIND_AUTO_CREATE);

            xmppStarted = true;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static XmppService getXmppService() {
        return xmppService;
    }

    /**
     * Creates the files directory if needed. This needs appContext, so it fails if called before
     * onCreate.
     */
    public static String getFilesDirPath() {
        File filesDir = appContext.getFilesDir();
        filesDir.mkdirs();
        return filesDir.getAbsolutePath();
    }

    /**
     * Each step has its own exception handling so one failure does not stop the rest. Exit can be
     * reached by more than one path, but the delayed fallback always schedules stopAppAndExit.
     */
    public static void signOut() {
        try {
            Context context = appContext;
            if(context != null) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();

                LoadingOverlay.closeOverlay(context, true);

            // also, unregister the receivers
                try {
                    // The unregister calls are wrapped because unregistering a receiver that is
                    // not registered throws IllegalArgumentException, for example on a second
                    // sign-out.
                    context.unregisterReceiver(LiveCall2.incomingCallReceiver);
                } catch(Exception ex) {
                }
                try {
                    context.unregisterReceiver(LoginFailureReceivers.receiver);
                } catch(Exception ex) {
                }
            }

            try {
                AppSettings.instance.setSignedOut(true);
            } catch(Exception ex) {
                LoggerFactory.getLogger(ElderixApplication.class).warn("An exception occurred while setting signed out to true", ex);
            }

            // try and stop avatar loading right away
            try {
                AvatarLoader3.INSTANCE.shutdown();
            } catch(Exception ex) {
                LoggerFactory.getLogger(ElderixApplication.class).warn("An exception occurred during stopping avatar loader", ex);
            }

            InCallAudioManager.INSTANCE.stop();
            AnalyticsTracker.instance.trackSignOut(context);
            EventBatcher.flush();
        } catch(Exception ex) {
            LoggerFactory.getLogger(ElderixApplication.class).warn("An exception occurred during signing out", ex);
        }

        final XmppService service;
            // stop the foreground notifier (if any)
            ForegroundNotifier.INSTANCE.stop();
        try {
            service = xmppService;
            if (service != null) {
                // The service stops itself and exits from inside runInUniverse. If it never gets
                // there, the delayed call below still ends the process.
                service.runInUniverse(new Runnable() {
                    @Override
                    public void run() {
                        service.stopSelf();
                        stopAppAndExit();
                    }
                });
            } else {
                // if there is no XmppService, just close the application
                stopAppAndExit();
            }
        } catch (Exception ignored){

        }

        // fallback: exit after a delay in any case
        UiThreads.postToUiDelayed(new Runnable() {
            @Override
            public void run() {
                stopAppAndExit();
            }
        }, 1500);

    }

    /**
     * This can run more than once during a single sign-out; the wifi lock is nulled so it is never
     * released twice.
     */
    static void stopAppAndExit() {
        Activity activity = ElderixTabsMain.getInstance();
        if (activity != null) {
            activity.moveTaskToBack(true);
            activity.finish();
        }

        LoadingOverlay.closeOverlay(appContext, true);
        try {
            appContext.stopService(new Intent(appContext, XmppService.class));
        } catch(Exception ignored) {
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        AnalyticsTracker.instance.shutdown();

        try {
            for(ExecutorService es : executors){
                es.shutdownNow();
            }
        } catch(Exception ignored) {
        }

        // The native exit is tried first; System.exit is used when it is disabled or when it
        // returns.
        if(!AppFlags.nativeExitDisabled){
            exitNow();
        }

        System.exit(0);

    }

    public static void showToastResource(int resource,final int duration){
        showToast(appContext.getString(resource),duration);

    }

    public static void showToast(final String message, final int duration){
        UiThreads.runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(),message, duration).show();
            }
        }, true);
    }

    /**
     * Returns false if there is no service or if any connection reports
     * offline presence, true otherwise.
     */
    public static boolean isXmppOnline() {
        XmppService xs = xmppService;
        if (xs != null) {
            // process all accounts
            for (AccountSession as : xs.getWorldList()) {
                ConnectionHolder host = as.host;
                if ((host != null) && host instanceof ConnectionHolder) {
                    PresenceFeature presence = ((ConnectionHolder)host).getFeature(PresenceFeature.class);
                    if(presence != null && presence.getPresence() == PresenceMode.Offline) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Offers an event to be tracked. Returns false when tracking is disabled
     * or the queue for the dispatcher thread is full.
     */
    public static boolean offerTrackingEvent(AppEvent evt) {
        // A null flag means the remote config is not known yet, and then the event is dropped.
        Boolean enabled = ServerConfig.INSTANCE.getEventTrackingEnabled();
        ServerConfig.INSTANCE.getEventTrackingURL();

        if (enabled != null) {
            return enabled && eventQueue.offer(evt);
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The guard keeps the count from going negative if callbacks come unmatched, for example
        // after registering late in onCreate.
        if(resumedActivityCount > 0) {
            resumedActivityCount--;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(startedActivityCount > 0) {
            startedActivityCount--;

            // The background time is recorded only when the last started activity stops.
            if(resumedActivityCount <= 0 && startedActivityCount <= 0) {
                lastBackgroundTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    public static boolean isActivityVisible() { return (resumedActivityCount > 0 || startedActivityCount > 0); }

    public static void ensureTktnAccount(Activity activity, String username, String password) {
        if (username != null && activity != null) {
            AccountManager platformAccountMgr = AccountManager.get(activity);

            String accountType = activity.getString(R.string.tktn_google_account_type);

            Account[] acts = platformAccountMgr.getAccountsByType(accountType);
            // Only the first account of this type is checked. An account with a different name is
            // left as it is and gets no password.
            if (acts.length > 0) {
                if (acts.length > 0) {
                    Account a = acts[0];

                    if (StringUtils.areEqual(a.name, username)) {
                        log.info("tktn account {} already exist", username);

                        platformAccountMgr.setPassword(a, password);
                    } else {
                        log.info("a different tktn account {} already exist", a.name);
                    }
                }
            } else {
                // reset the sync adapter state before adding the account
                ContactsSyncAdapterService.syncEnabled = false;
                ContactsSyncAdapterService.syncCompleted = false;

                Account act = new Account(username, accountType);
                boolean result = platformAccountMgr.addAccountExplicitly(act, password, null);

                if (result) {
                    log.info("created tktn account for {}", username);
                } else {
                    log.info("failed to create tktn account for {}", username);
                }
            }
        }
    }
}

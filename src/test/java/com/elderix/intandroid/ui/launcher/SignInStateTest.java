package com.elderix.intandroid.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.Loading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppSettings;
import unnamed.MessageDispatcher;
import unnamed.SessionState;

@RunWith(RobolectricTestRunner.class)
@Config(application = SignInStateTest.App.class)
public class SignInStateTest {

    /** The app's Application without its start-up work (and without its exit after 2 s). */
    public static class App extends ElderixApplication {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", this);
            // a fresh process has no service bound; statics outlive a test class under Robolectric
            ReflectionHelpers.setStaticField(ElderixApplication.class, "xmppService", null);
        }
    }

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // the service is started and bound, but not created here
        shadowOf(app).declareComponentUnbindable(
                new ComponentName(app.getPackageName(), "com.elderix.intandroid.service.XmppService"));
    }

    @Test
    public void signingOutLeavesTheSignedInState() {
        AppSettings.instance.setSignedOut(false);
        assertEquals(SessionState.SIGNED_IN, AppSettings.instance.getSignInState());
        AppSettings.instance.setSignedOut(true);
        assertNotEquals(SessionState.SIGNED_IN, AppSettings.instance.getSignInState());
    }

    @Test
    public void launcherClearsTheSignedOutFlagStartsTheServiceAndGoesToLoading() {
        AppSettings.instance.setSignedOut(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(SessionState.SIGNED_IN, AppSettings.instance.getSignInState());
        assertTrue(SplashActivity.isSplashShown());
        assertEquals("com.elderix.intandroid.service.XmppService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Loading.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        splash.destroy();
        assertNull(SplashActivity.getCurrent());
    }

    @Test
    public void loadingWaitsForTheServiceThenOpensTheTabs() {
        ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
        assertSame(loading.get(), Loading.getInstance());
        assertNull(shadowOf(app).getNextStartedActivity());

        MessageDispatcher.instance.notifySync(this, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND",
                MessageDispatcher.instance.createBunch());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ElderixTabsMain.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.get().isFinishing());

        loading.destroy();
        assertNull(Loading.getInstance());
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.launcher.DialInterceptor;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.launcher.SmsInterceptor;
import com.elderix.intandroid.ui.settings.IntegrationSettings;
import com.elderix.intandroid.ui.settings.MainSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import unnamed.AppSettings;

/**
 * Integration settings. The app is offered for the phone's dial and text intents
 * while their interceptors are on; turned off, the system no longer finds the app for them.
 */
@RunWith(AppProcess.class)
public class IntegrationSettingsJob extends AppJob {

    @Test
    public void dialAndTextIntentsFollowTheSettings() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Integration", IntegrationSettings.class);
        assertTrue(SettingsRun.checked(run, "Offer the app when dialing"));
        assertTrue(SettingsRun.checked(run, "Offer the app for new text messages"));

        SettingsRun.tick(run, "Offer the app when dialing");
        SettingsRun.tick(run, "Offer the app for new text messages");
        assertFalse(SettingsRun.checked(run, "Offer the app when dialing"));
        assertFalse(AppSettings.instance.isDialInterceptEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DialInterceptor.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SmsInterceptor.class));
        // another app dials a number, or writes a text: the app is not among the choices
        run.startActivity(dial());
        run.startActivity(text());
        run.screen(IntegrationSettings.class);

        SettingsRun.tick(run, "Offer the app when dialing");
        SettingsRun.tick(run, "Offer the app for new text messages");
        assertTrue(SettingsRun.checked(run, "Offer the app when dialing"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(DialInterceptor.class));
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);

        // now the dial intent comes to the app: the dialpad shows the number
        run.startActivity(dial());
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.pass(500);
        assertEquals(0, tabs.getActionBar().getSelectedNavigationIndex());
        String shown = ((TextView) tabs.findViewById(R.id.digitsText)).getText().toString();
        System.out.println("[run] the dialpad shows " + shown);
        assertEquals("2125550199", shown.replaceAll("\\D", ""));

        // and the text intent, for a number Ann has texted with: the chat opens with the text typed
        Backend.deliverMessage(SettingsRun.EMAIL, "+12125550199", "Call me");
        run.waitForText("Call me");
        run.startActivity(text());
        MessagingActivity chat = run.waitForScreen(MessagingActivity.class);
        run.pass(500);
        assertEquals("Hello", ((TextView) chat.findViewById(R.id.msgText)).getText().toString());
    }

    private static Intent dial() {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550199"));
    }

    private static Intent text() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:2125550199")).putExtra("sms_body", "Hello");
    }

    private static int state(Class<?> component) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), component));
    }
}

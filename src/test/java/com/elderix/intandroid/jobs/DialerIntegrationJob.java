package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.launcher.DialInterceptor;
import com.elderix.intandroid.ui.launcher.OutgoingCallInterceptor;
import com.elderix.intandroid.ui.launcher.SmsInterceptor;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.settings.IntegrationSettings;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import unnamed.ContactManager;

/**
 * The app as the phone's dialer and SMS handler. With Integration's switches on, the
 * system's tel: and sms: intents reach the app's interceptors, which open the dialpad or the
 * conversation with the number; switched off, the interceptors are disabled.
 */
@RunWith(AppProcess.class)
public class DialerIntegrationJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";

    @Test
    public void telAndSmsLinksOpenTheApp() throws Exception {
        run = AppRun.signedIn(EMAIL, "secret", "+12125550101");
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) && ElderixApplication.getXmppService().getUniverse().connected;
            }
        });
        run.pass(1500);
        PackageManager pm = tabs.getPackageManager();

        // the phone's call button opens the dialpad; the mistake: Call with no number dials nothing
        run.startActivity(new Intent(Intent.ACTION_CALL_BUTTON));
        run.waitForScreen(ElderixTabsMain.class);
        assertEquals(0, tabs.getActionBar().getSelectedNavigationIndex());
        run.click(R.id.dialer_call_button);
        run.pass(1500);
        assertTrue(run.screen() instanceof ElderixTabsMain);
        assertEquals("none", Backend.callState(EMAIL));

        // a tel: link in a web page: the dialpad gets the number
        run.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:212-555-0199")).addCategory(Intent.CATEGORY_BROWSABLE));
        run.waitForScreen(ElderixTabsMain.class);
        run.waitForText("(212) 555-0199");

        // another app places a call: it goes out at once
        run.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:2125550188")));
        run.waitForScreen(LiveCall2.class);
        run.waitForText("(212) 555-0188");
        run.waitUntil("the call at the stand-in", () -> !"none".equals(Backend.callState(EMAIL)));
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);

        // a while later, an sms: link with a text: the conversation with the number opens, the
        // text ready to send
        run.pass(1500);
        run.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:2125550177")).putExtra("sms_body", "See you at six"));
        MessagingActivity chat = run.waitForScreen(MessagingActivity.class);
        run.waitForText("See you at six");
        assertEquals("(212) 555-0177",
                ContactManager.INSTANCE.findContactById(chat.getIntent().getStringExtra("ContactID")).getDisplayName());
        run.screen().onBackPressed();
        run.waitForScreen(ElderixTabsMain.class);

        // Integration: dialing and texting no longer offer the app
        SettingsRun.open(run, "Integration", IntegrationSettings.class);
        toggle(tabs.getString(R.string.dial_intercept));
        toggle(tabs.getString(R.string.call_intercept));
        toggle(tabs.getString(R.string.sms_intercept));
        run.print();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(tabs, DialInterceptor.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(tabs, SmsInterceptor.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(tabs, OutgoingCallInterceptor.class)));
        assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_CALL, Uri.parse("tel:2125550188")), 0).isEmpty());
        assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550199")), 0).isEmpty());
        assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:2125550177")), 0).isEmpty());
    }

    /** Ticks or unticks the box of the settings row with this label. */
    private void toggle(String label) {
        View v = run.find(label);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        System.out.println("[run] tick \"" + label + "\"");
        v.findViewById(R.id.checkbox).performClick();
        run.idle();
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.gv.GVCountrySelector;
import com.elderix.intandroid.ui.settings.gv.GoogleVoiceSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import unnamed.AppSettings;

/** Settings job 8 (legacy Google accounts): the Google Voice home country and area code. */
@RunWith(AppProcess.class)
public class GoogleVoiceSettingsJob {
    private static final String BOB = "+14155550199";

    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void homeCountryAndAreaCode() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Google Voice", GoogleVoiceSettings.class);
        assertEquals("none", SettingsRun.value(run, "Home Area Code"));

        run.click("Home Country");
        run.waitForScreen(GVCountrySelector.class);
        run.click("Canada");
        run.waitForScreen(GoogleVoiceSettings.class);
        assertEquals("ca (1)", SettingsRun.value(run, "Home Country"));
        assertEquals("ca", AppSettings.instance.getCountry());

        run.click("Home Area Code");
        SettingsRun.typeInDialog(run, "415");
        run.click("OK");
        assertEquals("415", SettingsRun.value(run, "Home Area Code"));
        assertEquals("415", AppSettings.instance.getAreaCode());
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        // a local number dialed on the dialpad is called in the home area code
        SettingsRun.dial(run, "5550199");
        System.out.println("[run] tap the call button");
        run.screen().findViewById(R.id.dialer_call_button).performClick();
        run.waitForScreen(LiveCall2.class);
        run.waitForText("On a call");
        run.click(R.id.call_hangup);
        run.waitForScreen(ElderixTabsMain.class);
        assertEquals(BOB, Backend.callLog(SettingsRun.EMAIL).get(0).to);
    }

    @Test
    public void areaCodeTakesThreeDigitsOnly() throws Exception {
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Google Voice", GoogleVoiceSettings.class);
        run.click("Home Area Code");
        SettingsRun.typeInDialog(run, "41555");
        run.click("OK");
        assertEquals("415", SettingsRun.value(run, "Home Area Code"));
        assertEquals("415", AppSettings.instance.getAreaCode());
    }
}

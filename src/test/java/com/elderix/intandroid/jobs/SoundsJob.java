package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.NotificationsAndSounds;
import com.elderix.intandroid.ui.settings.RingtoneSettings;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import unnamed.AppSettings;

/** Notifications and sounds (the ringtone and message tones, downloaded from the server; the ongoing notification). */
@RunWith(AppProcess.class)
public class SoundsJob extends AppJob {
    private static final String BOB = "+12125550199";

    @Test
    public void ringtoneAndMessageToneFromTheServer() throws Exception {
        SettingsRun.watchPlayers();
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Notifications and sounds", NotificationsAndSounds.class);

        pick("Ringtone", "Old phone");
        pick("Incoming message sound", "Pop");
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        assertFalse(SettingsRun.playing("pop.ogg").call());
        Backend.deliverMessage(SettingsRun.EMAIL, BOB, "Hello from Bob");
        run.waitUntil("the message tone plays", SettingsRun.playing("pop.ogg"));

        assertTrue(Backend.callUser(SettingsRun.EMAIL, BOB, null));
        run.waitForScreen(LiveCall2.class);
        run.waitUntil("the ringtone plays", SettingsRun.playing("old_phone.ogg"));
        Backend.hangUp(SettingsRun.EMAIL);
        run.waitForScreen(ElderixTabsMain.class);
    }

    @Test
    public void turningTheOngoingNotificationOffAsksFirst() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Notifications and sounds", NotificationsAndSounds.class);
        assertTrue(SettingsRun.checked(run, "Show ongoing notification"));

        SettingsRun.tick(run, "Show ongoing notification");
        run.waitForText("Cancel");
        run.click("Cancel");
        assertTrue(SettingsRun.checked(run, "Show ongoing notification"));
        assertTrue(run.notification().contains("Elderix connected"));

        SettingsRun.tick(run, "Show ongoing notification");
        run.waitForText("OK");
        run.click("OK");
        assertFalse(SettingsRun.checked(run, "Show ongoing notification"));
        assertFalse(AppSettings.instance.isForegroundService());
        run.waitUntil("the ongoing notification is gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.notification().isEmpty();
            }
        });
    }

    /** Opens the tone row, picks the app tone (downloaded on first use), comes back to the list. */
    private void pick(String row, final String tone) {
        run.click(row);
        run.waitForScreen(RingtoneSettings.class);
        SettingsRun.tapButton(run, tone);
        final File file = new File(RuntimeEnvironment.getApplication().getDir("ringes", 0),
                tone.toLowerCase().replace(' ', '_') + ".ogg");
        run.waitUntil(tone + " downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                run.idle();
                return file.length() > 0 && AppRun.dialog() == null;
            }
        });
        run.print();
        SettingsRun.back(run);
        run.waitForScreen(NotificationsAndSounds.class);
        assertEquals(tone, SettingsRun.value(run, row));
    }
}

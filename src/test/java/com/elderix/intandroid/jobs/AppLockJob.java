package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.AppLock;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.MiscellaneousSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AppSettings;

/**
 * The PIN app lock. A PIN is set (a confirmation that doesn't match is refused),
 * the lock asks for it when the user comes back after the delay, refuses a wrong PIN and opens for
 * the right one.
 */
@RunWith(AppProcess.class)
public class AppLockJob extends AppJob {

    @Test
    public void pinLockAfterOneMinuteAway() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Miscellaneous", MiscellaneousSettings.class);
        assertEquals("Off", SettingsRun.value(run, "PIN code lock"));
        run.click("PIN code lock");
        run.waitForScreen(AppLock.class);
        pin("0000"); // the mistake: 0000 would be no lock, so it is refused in red
        assertEquals(Color.RED, ((ColorDrawable) run.screen().findViewById(R.id.pinBox3).getBackground()).getColor());
        pin("1234");
        run.waitForText("Confirm PIN");
        pin("1243"); // the mistake: the confirmation doesn't match
        assertFalse(AppSettings.instance.isPinLocked());
        run.screen(AppLock.class);
        pin("1234");
        run.waitForScreen(MiscellaneousSettings.class);
        assertEquals("On", SettingsRun.value(run, "PIN code lock"));
        assertEquals(1234, AppSettings.instance.getPinLock());

        run.click("Ask for PIN after");
        run.click("1 minute");
        assertEquals("1 minute", SettingsRun.value(run, "Ask for PIN after"));
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        // away a few seconds: no lock
        away(5);
        run.screen(ElderixTabsMain.class);

        // away for longer than the minute: the lock asks for the PIN
        away(61);
        AppLock lock = run.waitForScreen(AppLock.class);
        SettingsRun.back(run); // the back key doesn't get past the lock
        run.screen(AppLock.class);
        pin("0000");
        run.screen(AppLock.class);
        // refused: the boxes turn red and the lock stays
        assertEquals(Color.RED, ((ColorDrawable) lock.findViewById(R.id.pinBox3).getBackground()).getColor());
        pin("1234");
        run.waitForScreen(ElderixTabsMain.class);
    }

    /** Asked immediately (the default): one unlock holds between the app's screens until the app is left. */
    @Test
    public void immediateLockAsksOnlyAfterLeaving() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Miscellaneous", MiscellaneousSettings.class);
        run.click("PIN code lock");
        run.waitForScreen(AppLock.class);
        pin("1234");
        run.waitForText("Confirm PIN");
        pin("1234");
        run.waitForScreen(MiscellaneousSettings.class);
        assertEquals("Immediately", SettingsRun.value(run, "Ask for PIN after"));
        SettingsRun.back(run);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        away(1);
        run.waitForScreen(AppLock.class);
        pin("1234");
        run.waitForScreen(ElderixTabsMain.class);
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        assertEquals("not asked again between screens", ElderixTabsMain.class, run.follow().getClass());

        away(1);
        run.waitForScreen(AppLock.class);
    }

    /** Types these digits on the lock's keypad. */
    private void pin(String digits) {
        System.out.println("[run] PIN " + digits);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            run.screen().findViewById(keys[c - '0']).performClick();
        }
        run.follow();
    }

    /** The user leaves the app for this many seconds and comes back to it. */
    private void away(int seconds) {
        SettingsRun.leave(run);
        System.out.println("[run] " + seconds + " s away");
        run.pass(seconds * 1000L);
        SettingsRun.comeBack(run);
    }
}

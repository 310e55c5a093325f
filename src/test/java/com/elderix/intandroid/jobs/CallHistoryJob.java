package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.call2.LiveCall2;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;

/**
 * The Calls tab lists the calls of the server's call log, marks them read when seen, and
 * clears the history here and on the server.
 */
@RunWith(AppProcess.class)
public class CallHistoryJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret";
    private static final String NUMBER = "+12125550101";

    @Test
    public void callsTabListsMarksAndClears() throws Exception {
        // while Ann's app is off, Bob calls her: the server logs a missed call
        Backend.start();
        Backend.account(EMAIL, PASSWORD, NUMBER);
        assertFalse(Backend.callUser(EMAIL, "+12125550123", "Bob Stone"));

        run = AppRun.signedIn(EMAIL, PASSWORD, NUMBER);
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) && ElderixApplication.getXmppService().getUniverse().connected;
            }
        });
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("Bob Stone");

        // on the dialpad now, Carol's call goes unanswered: the calls tab counts it unread
        tabs.getActionBar().getTabAt(0).select();
        run.pass(1500);
        assertTrue(Backend.callUser(EMAIL, "+12125550145", "Carol King"));
        run.waitForScreen(LiveCall2.class);
        run.pass(1000);
        Backend.hangUp(EMAIL);
        run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the calls tab counts Carol's call", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unreadCalls(tabs) == 1;
            }
        });
        // seen on the calls tab, it is read, here and in the server's log
        tabs.getActionBar().getTabAt(1).select();
        run.waitForText("Carol King");
        run.waitUntil("the server's log is read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Store.CallEntry entry : Backend.callLog(EMAIL)) {
                    if (entry.unread) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals(0, unreadCalls(tabs));
        assertEquals(2, Backend.callLog(EMAIL).size());

        // the mistake: Clear Call History by a slip of the finger; its question is answered No
        run.menu(41);
        run.waitForText("Are you sure you want to clear call history from the app?");
        answer(DialogInterface.BUTTON_NEGATIVE);
        run.pass(1000);
        assertTrue(run.find("Carol King") != null && run.find("Bob Stone") != null);
        assertEquals(2, Backend.callLog(EMAIL).size());

        // and now meant: the list empties, and so does the server's log
        run.menu(41);
        run.waitForText("Are you sure you want to clear call history from the app?");
        answer(DialogInterface.BUTTON_POSITIVE);
        run.waitForText("No recent calls");
        run.waitUntil("the server's log is empty", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.callLog(EMAIL).isEmpty();
            }
        });
        assertTrue(run.find("Bob Stone") == null);
    }

    /** The count on the calls tab's badge. */
    private static int unreadCalls(ElderixTabsMain tabs) {
        return ((LayerDrawable) tabs.getActionBar().getTabAt(1).getIcon()).getDrawable(1).getLevel();
    }

    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) AppRun.dialog();
        System.out.println("[run] answer \"" + dialog.getButton(button).getText() + "\"");
        dialog.getButton(button).performClick();
        run.idle();
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.Backend;
import stubserver.Store;
import unnamed.GroupManager;
import unnamed.RecentMessagesFragment;

/**
 * Job: mark all read and clear the message history, from the Messages tab's menu. Two texts come
 * in (from a member of the service and from an outside phone) and show unread; "Mark all read"
 * reads them here and on the server; "Clear Message History", confirmed, empties the tab, the
 * server's store and the chats: Bob's, opened afterwards, shows only a text that comes in then.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class MessageHistoryJob extends AppJob {
    private static final int CLEAR_HISTORY = 41;
    private static final int MARK_ALL_READ = 43;

    @Test
    public void markAllReadAndClearTheHistory() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        ElderixTabsMain tabs = MessagingJob.tabs(run, 2);
        Backend.addOutsidePhone("+12125550303");
        Backend.deliverMessage(MessagingJob.EMAIL, MessagingJob.BOB, "Are you coming?");
        Backend.deliverMessage(MessagingJob.EMAIL, "+12125550303", "Call me back");
        final ListView recents = Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class));
        run.waitUntil("two conversations", () -> Screens.rows(recents).size() == 2);
        run.print();
        assertTrue(Screens.inRed(recents, "Bob Stone"));
        assertTrue(Screens.inRed(recents, "Carol White"));

        run.menu(MARK_ALL_READ);
        run.waitUntil("the server has them read", () -> {
            for (Store.Copy kept : Backend.messages(MessagingJob.EMAIL)) {
                if (kept.unread) {
                    return false;
                }
            }
            return true;
        });
        assertFalse(Screens.inRed(recents, "Bob Stone"));
        assertFalse(Screens.inRed(recents, "Carol White"));

        final File kept = ElderixApplication.getXmppService().getSipWorld().host.findChild(GroupManager.class)
                .getInboxFile(MessagingJob.BOB);
        assertTrue(kept.exists());
        run.menu(CLEAR_HISTORY);
        run.print();
        run.click("OK");
        run.waitForText("No recent messages");
        assertEquals(0, Screens.rows(recents).size());
        run.waitUntil("the server keeps none", () -> Backend.messages(MessagingJob.EMAIL).isEmpty());
        run.waitUntil("Bob's texts deleted", () -> !kept.exists());
        MessagingJob.openChat(run, tabs, "Bob Stone");
        Backend.deliverMessage(MessagingJob.EMAIL, MessagingJob.BOB, "Still on for tonight?");
        MessagingJob.waitForRow(run, "Still on for tonight?");
        run.print();
        assertFalse(MessagingJob.thread(run).toString().contains("Are you coming?"));
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.messaging.NewMessageActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Store;

/**
 * Jobs: start a new conversation with several people, which makes a group; manage the group.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class GroupJob {
    private static final int NEW_MESSAGE = 69;

    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }

    /** Writes a new message to these contacts of the phone book, from the Messages tab's menu. */
    static void compose(AppRun run, String text, String... names) {
        run.menu(NEW_MESSAGE);
        NewMessageActivity compose = run.waitForScreen(NewMessageActivity.class);
        Contacts picker = Screens.fragment(compose, Contacts.class);
        for (String name : names) {
            Screens.clickRow(run, Screens.list(picker), name);
        }
        run.type(R.id.msgText, text);
        run.print();
        run.click(R.id.btnSend);
    }

    static List<String> members(Store.Group group) {
        List<String> numbers = new ArrayList<>();
        for (Store.Member member : group.members) {
            numbers.add(member.number);
        }
        return numbers;
    }

    @Test
    public void newGroupConversation() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        MessagingJob.tabs(run, 2);
        Backend.account("eve@mail.example", "eve-pass", "+12125550505");

        // the mistake: Send before choosing anyone
        run.menu(NEW_MESSAGE);
        run.waitForScreen(NewMessageActivity.class);
        run.type(R.id.msgText, "Dinner on Friday?").click(R.id.btnSend);
        assertEquals("Please enter contacts", ShadowToast.getTextOfLatestToast());
        Screens.back(run);
        run.screen(ElderixTabsMain.class);

        compose(run, "Dinner on Friday?", "Bob Stone", "Eve Park");
        run.waitForScreen(MessagingActivity.class);
        MessagingJob.waitForRow(run, "Dinner on Friday?");
        run.print();
        assertTrue(MessagingJob.thread(run).get(0).contains("You created group with Eve Park, Bob Stone"));

        List<Store.Group> groups = Backend.groups();
        assertEquals(1, groups.size());
        assertEquals(new HashSet<>(Arrays.asList(MessagingJob.NUMBER, MessagingJob.BOB, "+12125550505")),
                new HashSet<>(members(groups.get(0))));
        for (String member : new String[] {"bob@mail.example", "eve@mail.example"}) {
            List<Store.Copy> got = Backend.messages(member);
            assertEquals(1, got.size());
            assertEquals("Dinner on Friday?", got.get(0).body);
            assertEquals(groups.get(0).id, got.get(0).groupId);
        }
    }
}

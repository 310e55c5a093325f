package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.messaging.EditJoinGroupInviteMessageActivity;
import com.elderix.intandroid.ui.messaging.MessagingActivity;
import com.elderix.intandroid.ui.messaging.NewMessageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Store;
import unnamed.GroupDetailsFragment;
import unnamed.GroupManager;
import unnamed.RecentMessagesFragment;

/**
 * Jobs: start a new conversation with several people, which makes a group; manage the group.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class GroupJob extends AppJob {
    private static final int NEW_MESSAGE = 69;
    private static final int GROUP_DETAILS = 31;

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
        run.waitUntil("the text at Bob's and Eve's",
                () -> !Backend.messages("bob@mail.example").isEmpty() && !Backend.messages("eve@mail.example").isEmpty());
        for (String member : new String[] {"bob@mail.example", "eve@mail.example"}) {
            List<Store.Copy> got = Backend.messages(member);
            assertEquals(1, got.size());
            assertEquals("Dinner on Friday?", got.get(0).body);
            assertEquals(groups.get(0).id, got.get(0).groupId);
        }

        // opened with no one to invite, the invite editor says so and closes
        run.startActivity(new Intent(RuntimeEnvironment.getApplication(), EditJoinGroupInviteMessageActivity.class));
        assertEquals("No invitees.", ShadowToast.getTextOfLatestToast());
        run.screen(MessagingActivity.class);
    }

    /**
     * From a group chat's menu the user opens the group's details and renames it (an empty name
     * first, which is refused), adds Carol, an outside phone, inviting her by SMS to join, deletes
     * Eve, and leaves. Bob's text to the group joins the group's one conversation, which goes when
     * the user leaves.
     */
    @Test
    public void manageAGroup() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        ElderixTabsMain tabs = MessagingJob.tabs(run, 2);
        Backend.account("eve@mail.example", "eve-pass", "+12125550505");
        compose(run, "Dinner on Friday?", "Bob Stone", "Eve Park");
        run.waitForScreen(MessagingActivity.class);
        MessagingJob.waitForRow(run, "Dinner on Friday?");
        run.pass(1500);
        GroupDetailsFragment details = details(run, tabs);
        run.print();
        assertEquals("[, (212) 555-0101 | group admin, , Eve Park | tktn, , Bob Stone | tktn, , Add people, , Leave group chat]",
                Screens.rows(Screens.list(details)).toString());

        // rename: a tap on the name asks for the new one; an empty name is refused
        run.click(R.id.nameValue);
        run.click("Save");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        ((TextView) AppRun.dialog().findViewById(R.id.groupname)).setText("Friday dinner");
        run.click("Save");
        run.waitForText("Friday dinner");
        run.waitUntil("renamed at the stand-in", () -> "Friday dinner".equals(Backend.groups().get(0).name));

        // add people: Carol, an outside phone, is added and invited by SMS to join
        Screens.clickRow(run, Screens.list(details), "Add people");
        Contacts picker = Screens.fragment(tabs, Contacts.class, "tktnfragment1");
        Screens.check(run, Screens.list(picker), "Carol White");
        Screens.click(run, picker, R.id.footer_text);
        run.waitForScreen(EditJoinGroupInviteMessageActivity.class);
        run.waitForText("receive group Friday dinner messages");
        run.click("Send");
        run.screen(ElderixTabsMain.class);
        run.waitUntil("Carol in the group", () -> members(Backend.groups().get(0)).contains("+12125550303"));
        run.waitUntil("the invitation sent", () -> !Backend.outbox().isEmpty());
        List<Store.Outgoing> sent = Backend.outbox();
        assertEquals(1, sent.size());
        assertEquals("+12125550303", sent.get(0).to);
        assertTrue(sent.get(0).text, sent.get(0).text.contains("I have added you to a messaging group") && sent.get(0).text.contains("-Ann Lee"));

        // Bob writes to the group: the group, renamed and grown, is one conversation on the Messages tab
        Backend.sendToGroup("bob@mail.example", Backend.groups().get(0).id, "I'll bring dessert");
        tabs.selectTab(2);
        final ListView recents = Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class));
        run.waitUntil("Bob's text listed in the group's one row", () -> Screens.rows(recents).size() == 1
                && Screens.rows(recents).toString().contains("I'll bring dessert"));
        run.print();

        // delete a member: back in the group's details, Eve goes
        details = openDetails(run, tabs, "Friday dinner");
        run.print();
        Screens.clickInRow(run, Screens.list(details), "Eve Park", R.id.participant_name_ll);
        run.click("Delete participant");
        run.waitUntil("Eve out of the group", () -> !members(Backend.groups().get(0)).contains("+12125550505"));
        final ListView people = Screens.list(details);
        run.waitUntil("Eve off the list", () -> !Screens.rows(people).toString().contains("Eve Park"));
        run.print();
        assertTrue(Screens.rows(people).toString().contains("Carol White | external"));

        // leave: the group's messages are deleted from the phone
        final File kept = ElderixApplication.getXmppService().getSipWorld().host.findChild(GroupManager.class)
                .getInboxFile(Backend.groups().get(0).id);
        assertTrue(kept.exists());
        Screens.clickRow(run, people, "Leave group chat");
        run.click("Leave group");
        run.waitUntil("out of the group", () -> !members(Backend.groups().get(0)).contains(MessagingJob.NUMBER));
        run.waitUntil("the details closed", () -> tabs.getFragmentManager().findFragmentByTag("tktnfragment2") == null);
        run.print();
        assertEquals(new HashSet<>(Arrays.asList(MessagingJob.BOB, "+12125550303")), new HashSet<>(members(Backend.groups().get(0))));
        run.waitUntil("its messages deleted", () -> !kept.exists());
        tabs.selectTab(2);
        run.waitUntil("its conversation off the Messages tab", () -> Screens.rows(recents).isEmpty());
    }

    /** Opens the details of the group of the chat on top, from the chat's menu. */
    static GroupDetailsFragment details(AppRun run, ElderixTabsMain tabs) {
        run.menu(GROUP_DETAILS);
        run.follow();
        run.idle();
        run.screen(ElderixTabsMain.class);
        return Screens.fragment(tabs, GroupDetailsFragment.class);
    }

    /** Opens the group's conversation from the Messages tab, and its details from the chat's menu. */
    static GroupDetailsFragment openDetails(AppRun run, ElderixTabsMain tabs, String group) {
        tabs.selectTab(2);
        run.idle();
        Screens.clickRow(run, Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class)), group);
        run.waitForScreen(MessagingActivity.class);
        run.pass(1500);
        return details(run, tabs);
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.messaging.MessagingActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.Backend;
import stubserver.Store;
import unnamed.MessageFragment;
import unnamed.RecentMessagesFragment;

/**
 * Job: send and receive a message. From the Contacts tab the user opens a chat with a contact of
 * the phone book who has an account of the service, sends a text (an empty one first, which the
 * chat ignores), and gets a reply while the chat is open and another while the app is in the
 * background: that one comes as a notification, which opens the conversation.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class MessagingJob extends AppJob {
    static final String EMAIL = "ann@mail.example";
    static final String NUMBER = "+12125550101";
    static final String BOB = "+12125550202";

    /** Ann Lee is signed in (Bob Stone of the phone book has an account too); the tabs open on this one. */
    static ElderixTabsMain tabs(AppRun run, int tab) {
        Backend.account("bob@mail.example", "bob-pass", BOB);
        synchronized (Backend.lock()) {
            Backend.account(EMAIL).firstName = "Ann";
            Backend.account(EMAIL).lastName = "Lee";
        }
        Backend.pushProfile(EMAIL);
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        tabs.selectTab(tab);
        // a user looks at the screen for a moment (the app ignores taps within 1.2 s of its start)
        run.pass(1500);
        return tabs;
    }

    /** Opens the chat with this contact from the Contacts tab, as a tap on the contact does. */
    static MessagingActivity openChat(final AppRun run, ElderixTabsMain tabs, final String name) {
        tabs.selectTab(3);
        run.idle();
        final Contacts contacts = Screens.fragment(tabs, Contacts.class);
        run.waitUntil(name + " listed", () -> Screens.rows(Screens.list(contacts)).toString().contains(name));
        Screens.clickRow(run, Screens.list(contacts), name);
        return run.waitForScreen(MessagingActivity.class);
    }

    /** The rows of the open chat. */
    static List<String> thread(AppRun run) {
        return Screens.rows(Screens.list(Screens.fragment(run.screen(), MessageFragment.class)));
    }

    static void waitForRow(final AppRun run, final String text) {
        run.waitUntil("\"" + text + "\" in the chat", () -> thread(run).toString().contains(text));
    }

    @Test
    public void sendAndReceiveAMessage() throws Exception {
        run = AppRun.signedIn(EMAIL, "secret", NUMBER);
        ElderixTabsMain tabs = tabs(run, 3);
        openChat(run, tabs, "Bob Stone");

        // the mistake: Send with nothing typed sends nothing
        run.click(R.id.btnSend);
        run.pass(500);
        assertTrue(Backend.messages("bob@mail.example").isEmpty());

        run.type(R.id.msgText, "Hi Bob, lunch at noon?").click(R.id.btnSend);
        waitForRow(run, "Hi Bob, lunch at noon?");
        run.waitUntil("the text at Bob's", () -> !Backend.messages("bob@mail.example").isEmpty());
        List<Store.Copy> kept = Backend.messages("bob@mail.example");
        assertEquals(1, kept.size());
        assertEquals("Hi Bob, lunch at noon?", kept.get(0).body);
        assertEquals(NUMBER, kept.get(0).from);

        Backend.deliverMessage(EMAIL, BOB, "Noon works");
        waitForRow(run, "Noon works");
        run.print();

        // in the background a reply comes as a notification, which opens the conversation
        Screens.back(run);
        run.screen(ElderixTabsMain.class);
        List<String> conversations = Screens.rows(Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class)));
        assertEquals(1, conversations.size());
        assertTrue(conversations.get(0).contains("Bob Stone | « Noon works"));
        Screens.home(run);
        run.pass(1500);
        Backend.deliverMessage(EMAIL, BOB, "See you at Luigi's");
        run.waitUntil("the message notification", () -> Screens.notification(5530974) != null);
        System.out.println("[run] notifications: " + Screens.notifications());
        assertTrue(Screens.notifications().contains("Bob Stone: See you at Luigi's"));
        Screens.tap(run, 5530974);
        run.waitForScreen(MessagingActivity.class);
        waitForRow(run, "See you at Luigi's");
        run.print();
        assertTrue(thread(run).toString().contains("Hi Bob, lunch at noon?"));
    }

    /**
     * Texts from Bob come while no chat with him is open; his conversation, opened from the
     * Messages tab, shows them, and opening it reads them on the server.
     */
    @Test
    public void openAChatAfterTextsCameIn() throws Exception {
        run = AppRun.signedIn(EMAIL, "secret", NUMBER);
        ElderixTabsMain tabs = tabs(run, 2);
        Backend.deliverMessage(EMAIL, BOB, "Are you home?");
        Backend.deliverMessage(EMAIL, BOB, "I'm at the door");
        Backend.deliverMessage(EMAIL, BOB, "Ring twice");
        final ListView recents = Screens.list(Screens.fragment(tabs, RecentMessagesFragment.class));
        run.waitUntil("Bob's last text listed", () -> Screens.rows(recents).toString().contains("Ring twice"));
        Screens.clickRow(run, recents, "Bob Stone");
        run.waitForScreen(MessagingActivity.class);
        waitForRow(run, "Ring twice");
        run.print();
        assertTrue(thread(run).toString().contains("Are you home?"));
        run.waitUntil("the server has them read", () -> Backend.messages(EMAIL).stream().noneMatch(kept -> kept.unread));
    }
}

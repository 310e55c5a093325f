package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.EditInviteMessageActivity;
import com.elderix.intandroid.ui.contactlist.ContactListActivity;
import com.elderix.intandroid.ui.contactlist.Contacts;

import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Store;
import unnamed.ContactFragments;

/**
 * Job: invite friends. A tktn://invite link (from a web page or a message) opens the invite list
 * with the top contacts ticked; the user ticks the friends to invite (none at first, which sends
 * nothing), edits the invitation and sends it: each friend gets it by SMS through the service. A
 * friend with an e-mail address only is invited from his details by e-mail.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class InviteJob extends AppJob {

    /** Opens the invite list as a tap on a tktn://invite link does. */
    static Contacts openInviteList(AppRun run) {
        run.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tktn://invite")));
        ContactListActivity screen = run.waitForScreen(ContactListActivity.class);
        return Screens.fragment(screen, Contacts.class);
    }

    /** Ticks or unticks the rows showing these names, as needed, so that exactly these are ticked. */
    static void tickOnly(AppRun run, Contacts picker, String... names) {
        ListView list = Screens.list(picker);
        for (String row : Screens.rows(list)) {
            boolean wanted = false;
            for (String name : names) {
                wanted |= row.contains(name);
            }
            int i = Screens.rows(list).indexOf(row);
            boolean ticked = ((CompoundButton) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.contact_checked)).isChecked();
            if (wanted != ticked) {
                Screens.check(run, list, row);
            }
        }
    }

    @Test
    public void inviteFriendsBySms() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        MessagingJob.tabs(run, 3);

        // the mistake: nobody ticked; the footer says so, and a tap on it sends nothing
        Contacts picker = openInviteList(run);
        run.print();
        tickOnly(run, picker);
        TextView footer = (TextView) picker.getView().findViewById(R.id.footer_text);
        assertEquals("Don't inivite anyone :(", footer.getText().toString().trim());
        Screens.click(run, picker, R.id.footer_text);
        run.follow();
        run.screen(ElderixTabsMain.class);
        assertTrue(Backend.outbox().isEmpty());

        picker = openInviteList(run);
        tickOnly(run, picker, "Carol White", "Eve Park");
        footer = (TextView) picker.getView().findViewById(R.id.footer_text);
        assertEquals("Invite 2 people to Elderix", footer.getText().toString().trim());
        Screens.click(run, picker, R.id.footer_text);
        run.waitForScreen(EditInviteMessageActivity.class);
        run.print();
        TextView message = (TextView) run.screen().findViewById(R.id.invite_message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Hi,\n"));
        run.type(R.id.invite_message, message.getText() + " See you there!");
        run.click(R.id.doneEdit);
        run.waitForText("2 invitations have been sent");
        run.screen(ElderixTabsMain.class);

        run.waitUntil("both invitations at the stand-in", () -> Backend.outbox().size() >= 2);
        List<Store.Outgoing> sent = Backend.outbox();
        Set<String> to = new HashSet<>();
        for (Store.Outgoing out : sent) {
            assertEquals("invite", out.kind);
            assertEquals(MessagingJob.NUMBER, out.from);
            assertTrue(out.text, out.text.startsWith("Hi,\nI use Dialpoint") && out.text.endsWith("-Ann Lee See you there!"));
            to.add(out.to);
        }
        assertEquals(2, sent.size());
        assertEquals(new HashSet<>(Arrays.asList("+12125550303", "+12125550505")), to);
        assertEquals("2 invitations have been sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The service's config makes a tap on a contact open his details. From the details of Dan Roe,
     * who is not on the service (and has no number the app can text), the user invites him: the
     * device's mail apps are offered with the invitation addressed to him.
     */
    @Test
    public void inviteAFriendByEmail() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        ElderixTabsMain tabs = MessagingJob.tabs(run, 3);
        ContactsJob.detailsOnTap(run);
        Screens.clickRow(run, Screens.list(Screens.fragment(tabs, Contacts.class)), "Dan Roe");
        run.print();
        Screens.click(run, Screens.fragment(tabs, ContactFragments.class), R.id.invite_button);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite Friends...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("[run] mail apps offered: " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " / "
                + mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("dan@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Dan, lets call and text via WiFi/3G using Dialpoint!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Dan,\n\nI use Dialpoint")
                && mail.getStringExtra(Intent.EXTRA_TEXT).contains("on my Android."));
    }
}

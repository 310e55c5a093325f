package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.settings.RingtoneSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ContactFragments;

/**
 * Job: a contact's details. The user creates a contact in the phone's contacts app from the
 * Contacts tab, edits one there from its details, gives one a ringtone of its own, and deletes one
 * (tapping Cancel on the question first, which keeps it).
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class ContactDetailsJob extends AppJob {
    private static final int NEW_CONTACT = 2;
    private static final int EDIT_CONTACT = 21;
    private static final int DELETE_CONTACT = 24;
    private static final int SET_RINGTONE = 25;

    /** Another app (the phone's contacts app) comes in front of the app's screen. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> away(AppRun run) {
        Activity top = run.screen();
        for (ActivityController<? extends Activity> c : (List<ActivityController<? extends Activity>>) ReflectionHelpers
                .getField(run, "screens")) {
            if (c.get() == top) {
                System.out.println("[run] another app in front");
                c.pause().stop();
                ((Set<Object>) ReflectionHelpers.getField(run, "stopped")).add(c);
                return c;
            }
        }
        throw new AssertionError("no screen");
    }

    /** The other app closes: the app's screen comes back. */
    @SuppressWarnings("unchecked")
    static void back(AppRun run, ActivityController<? extends Activity> screen) {
        System.out.println("[run] back to the app");
        ((Set<Object>) ReflectionHelpers.getField(run, "stopped")).remove(screen);
        screen.restart().resume();
        run.idle();
    }

    /** Opens the details of this contact from the Contacts tab (a tap shows them, as set in Settings). */
    static ContactFragments details(AppRun run, ElderixTabsMain tabs, String name) {
        tabs.selectTab(3);
        run.idle();
        Screens.clickRow(run, Screens.list(Screens.fragment(tabs, Contacts.class)), name);
        run.print();
        return Screens.fragment(tabs, ContactFragments.class);
    }

    /** Whether the row of the list showing this text is ticked. */
    static boolean checked(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screens.texts(row).contains(text)) {
                return ticked(row);
            }
        }
        throw new AssertionError("No row \"" + text + "\"");
    }

    private static boolean ticked(View v) {
        if (v instanceof CompoundButton) {
            return ((CompoundButton) v).isChecked();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (ticked(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> names(ElderixTabsMain tabs) {
        return Screens.rows(Screens.list(Screens.fragment(tabs, Contacts.class)));
    }

    @Test
    public void createEditDeleteAndRingtone() throws Exception {
        // the phone's contacts app keeps contacts under the phone's Google account
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("ann.lee@gmail.example", "com.google"));
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        final ElderixTabsMain tabs = MessagingJob.tabs(run, 3);
        ContactsJob.detailsOnTap(run);

        // create: New Contact opens the contacts app, where the user saves Fay Lin
        run.menu(NEW_CONTACT);
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        ActivityController<? extends Activity> screen = away(run);
        DeviceContacts.add("Fay Lin", "+12125550606");
        back(run, screen);
        run.waitUntil("Fay listed", () -> names(tabs).toString().contains("Fay Lin"));
        run.waitForText("Please restart the app if changes in contacts are not reflected.");
        run.click("OK");

        // edit: from Dan's details the contacts app opens on him, and he becomes Daniel
        details(run, tabs, "Dan Roe");
        run.menu(EDIT_CONTACT);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        screen = away(run);
        ContentValues renamed = new ContentValues();
        renamed.put(StructuredName.GIVEN_NAME, "Daniel");
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(Data.CONTENT_URI, renamed,
                Data.DISPLAY_NAME + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {"Dan Roe", StructuredName.CONTENT_ITEM_TYPE}));
        shadowOf(tabs).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edit.getData()));
        back(run, screen);
        run.waitUntil("Daniel listed", () -> names(tabs).toString().contains("Daniel Roe"));
        run.print();
        assertFalse(names(tabs).toString().contains("Dan Roe"));

        // a ringtone of his own for Daniel
        details(run, tabs, "Daniel Roe");
        run.menu(SET_RINGTONE);
        RingtoneSettings ringtones = run.waitForScreen(RingtoneSettings.class);
        Intent asked = ringtones.getIntent();
        Screens.check(run, ringtones.getListView(), "Old phone");
        run.waitUntil("the ringtone downloaded", () -> AppRun.dialog() == null);
        run.print();
        Screens.back(run);
        // the result goes to the details that asked for it
        shadowOf(tabs).receiveResult(asked, Activity.RESULT_OK, shadowOf(ringtones).getResultIntent());
        run.menu(SET_RINGTONE);
        ringtones = run.waitForScreen(RingtoneSettings.class);
        assertTrue(checked(ringtones.getListView(), "Old phone"));
        assertFalse(checked(ringtones.getListView(), "Default ringtone"));
        Screens.back(run);

        // delete: Cancel on the question keeps Eve; Delete removes her from the phone
        details(run, tabs, "Eve Park");
        run.menu(DELETE_CONTACT);
        run.click("Cancel");
        assertTrue(names(tabs).toString().contains("Eve Park"));
        run.menu(DELETE_CONTACT);
        run.print();
        run.click("Delete");
        run.waitUntil("Eve gone", () -> !names(tabs).toString().contains("Eve Park"));
        run.print();
        for (Map<String, Object> contact : DeviceContacts.rows("contacts")) {
            assertFalse(String.valueOf(contact), "Eve Park".equals(contact.get(ContactsContract.Contacts.DISPLAY_NAME)));
        }
    }
}

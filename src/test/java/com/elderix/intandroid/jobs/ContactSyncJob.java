package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.auth.ContactsSyncAdapterService;
import com.elderix.intandroid.ui.messaging.MessagingActivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import stubserver.Backend;

/**
 * Job: sync the phone's contacts into Android's contacts under the app's account. Signed in, the
 * app adds its account to Android and asks for a daily contacts sync; Android's sync manager runs
 * the app's sync adapter, which gives every contact with a number an Elderix profile row ("Text
 * (number)"); a contact without a number gets none. A tap on that row in Android's contacts opens
 * the chat in the app. A contact that loses its number loses its copy at the next sync.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class ContactSyncJob extends AppJob {
    private static final String PROFILE = "vnd.android.cursor.item/vnd.elderix.profile";

    /**
     * Runs one sync of the contacts for this account as Android's sync manager does: it binds the
     * adapter's service and starts the sync.
     */
    static SyncResult sync(AppRun run, Account account) throws Exception {
        System.out.println("[run] sync " + ContactsContract.AUTHORITY + " for " + account.name);
        Intent bind = new Intent("android.content.SyncAdapter");
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class, bind).create().get();
        final AtomicReference<SyncResult> finished = new AtomicReference<>();
        // the caller is the system (an adapter takes no sync from anyone else)
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        run.waitUntil("the sync finished", () -> finished.get() != null);
        return finished.get();
    }

    /** The app's profile rows in Android's contacts, each as "display name: data3". */
    static List<String> profileRows() {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> row : DeviceContacts.rows("data")) {
            if (PROFILE.equals(row.get(Data.MIMETYPE))) {
                rows.add(nameOfRaw((Long) row.get(Data.RAW_CONTACT_ID)) + ": " + row.get(Data.DATA3));
            }
        }
        return rows;
    }

    private static String nameOfRaw(long rawId) {
        for (Map<String, Object> raw : DeviceContacts.rows("raw_contacts")) {
            if (raw.get("_id").equals(rawId)) {
                return (String) raw.get(RawContacts.SYNC1);
            }
        }
        return null;
    }

    @Test
    public void syncContactsIntoAndroid() throws Exception {
        DeviceContacts.add("Fay Lin", "fay@mail.example");
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        MessagingJob.tabs(run, 3);

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.elderix.intandroid");
        assertEquals(1, accounts.length);
        Account account = accounts[0];
        System.out.println("[run] Android account: " + account);
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
        assertEquals(1, periodic.size());
        assertEquals(86400, periodic.get(0).period);

        SyncResult result = sync(run, account);
        System.out.println("[run] profile rows: " + profileRows());
        assertTrue(result.toString(), !result.hasError());
        // the mistake: Fay has no number, so she gets no profile row
        assertEquals(4, profileRows().size());
        assertTrue(profileRows().toString(), profileRows().contains("Bob Stone: Text (+1-212-555-0202)"));

        // Android's contacts shows Bob's profile row; a tap on it opens the chat with him
        long bobRow = -1;
        for (Map<String, Object> row : DeviceContacts.rows("data")) {
            if (PROFILE.equals(row.get(Data.MIMETYPE)) && "Bob Stone".equals(nameOfRaw((Long) row.get(Data.RAW_CONTACT_ID)))) {
                bobRow = (Long) row.get("_id");
            }
        }
        Intent tap = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, bobRow), PROFILE);
        run.startActivity(tap);
        run.waitForScreen(MessagingActivity.class);
        run.type(R.id.msgText, "Found you in my contacts").click(R.id.btnSend);
        MessagingJob.waitForRow(run, "Found you in my contacts");
        run.print();
        run.waitUntil("the text at Bob's", () -> !Backend.messages("bob@mail.example").isEmpty());
        assertEquals("Found you in my contacts", Backend.messages("bob@mail.example").get(0).body);

        // Eve's number goes from the phone book: the next sync removes her copy, and keeps the others as they were
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Map<String, Object> row : DeviceContacts.rows("data")) {
            if ("+12125550505".equals(row.get(Data.DATA1)) && !PROFILE.equals(row.get(Data.MIMETYPE))) {
                resolver.delete(ContentUris.withAppendedId(Data.CONTENT_URI, (Long) row.get("_id")), null, null);
            }
        }
        sync(run, account);
        System.out.println("[run] profile rows: " + profileRows());
        assertEquals(3, profileRows().size());
        assertTrue(profileRows().toString(), !profileRows().toString().contains("Eve Park"));
        int copies = 0;
        for (Map<String, Object> raw : DeviceContacts.rows("raw_contacts")) {
            copies += "com.elderix.intandroid".equals(raw.get(RawContacts.ACCOUNT_TYPE)) ? 1 : 0;
        }
        assertEquals(3, copies);

        // two phone contacts may share a name: each keeps its own copy, with its own number
        DeviceContacts.add("Sam Reed", "+12125550707");
        DeviceContacts.add("Sam Reid", "+12125550808");
        for (Map<String, Object> row : DeviceContacts.rows("data")) {
            if ("Sam Reid".equals(row.get(StructuredName.DISPLAY_NAME))) {
                ContentValues renamed = new ContentValues();
                renamed.put(StructuredName.DISPLAY_NAME, "Sam Reed");
                resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, (Long) row.get("_id")), renamed, null, null);
            }
        }
        sync(run, account);
        System.out.println("[run] profile rows: " + profileRows());
        assertTrue(profileRows().toString(), profileRows().contains("Sam Reed: Text (+1-212-555-0707)"));
        assertTrue(profileRows().toString(), profileRows().contains("Sam Reed: Text (+1-212-555-0808)"));
    }
}

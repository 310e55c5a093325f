/*
 * Mirrors device contacts that have a phone number into raw contacts under an account whose type
 * comes from a string resource, adding one custom profile data row per number, then deletes raw
 * contacts of that account type whose CONTACT_ID was not recorded during the pass. performSync
 * drives a pass: it clears the shared contactNames map, lets syncPhoneContacts fill it while
 * creating or refreshing raw contacts, then runs the removal scan against it. A flag in
 * AppSettings is set false at the start and set true again only when a pass finishes, and
 * performSync cancels the sync request whenever that flag is false. onBind hands the framework the
 * binder of one lazily created SyncAdapter.
 */
package com.elderix.intandroid.amzlogin.loginscreens.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActivityThemer;
import unnamed.AppSettings;
import unnamed.NameFormatter;
import unnamed.SyncAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsSyncAdapterService extends Service {

    private static final Logger logger = LoggerFactory.getLogger(ContactsSyncAdapterService.class);

    /**
     * Created on the first bind and kept in a static field, so later binds reuse it, even binds to
     * a new service instance.
     */
    private static SyncAdapter syncAdapter = null;
    /**
     * Contact id to display name for every contact whose phone rows could be read in the current
     * pass. It is cleared at the start of each pass, and the removal scan deletes raw contacts
     * whose CONTACT_ID is missing from it.
     */
    private static Map<Long, String> contactNames = new HashMap<Long, String>();

    /**
     * Set true at the end of each pass that completes; nothing in this class resets it.
     */
    public static boolean syncCompleted;
    public static boolean syncEnabled;

    /**
     * Of these columns, syncPhoneContacts reads only _ID and DISPLAY_NAME.
     */
    private static final String[] contactProjection = new String[] {
        Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts._ID, Contacts.PHOTO_ID, Contacts.STARRED };

    /**
     * Only NUMBER is read from the phone rows.
     */
    private static final String[] phoneProjection = new String[] {
        Phone.NUMBER, Phone.TYPE, Phone.LABEL };


    public static void performSync(final Context ctx, final Account account, final String authority)
            throws OperationCanceledException {
        // A false flag means an earlier pass started and never reached the end (it is running or
        // threw), so this request is cancelled instead of running alongside it.
        if (!AppSettings.instance.syncAdapterGood) {
            ContentResolver.cancelSync(account, authority);
            return;
        }

        // Cleared before any work and restored only after the removal scan, so an exception
        // anywhere in between leaves later syncs cancelled.
        AppSettings.instance.setSyncAdapterGood(false);

        // Without the clear, names from an earlier pass would keep contacts that have since been
        // deleted from being removed.
        contactNames.clear();
        syncPhoneContacts(ctx);

        // find contacts that might be removed
        Cursor cur = ctx.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null);
        // The query has no account filter, so every raw contact on the device is scanned and
        // filtered by account type below.
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                int idColumn = cur.getColumnIndex(RawContacts._ID);
                int contactIdColumn = cur.getColumnIndex(RawContacts.CONTACT_ID);
                int accountTypeColumn = cur.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                int accountNameColumn = cur.getColumnIndex(RawContacts.ACCOUNT_NAME);
                int syncColumn = cur.getColumnIndex(RawContacts.SYNC1);
                if (accountTypeColumn >= 0 && accountNameColumn >= 0) {
                    String accountType = cur.getString(accountTypeColumn);
                    String accountName = cur.getString(accountNameColumn);
                    long id = cur.getLong(idColumn);
                    long contactId = cur.getLong(contactIdColumn);

                    // Matches any account of the configured type, compared case-insensitively, not
                    // only the first account that syncPhoneContacts writes to.
                    if (accountType != null && accountType.equalsIgnoreCase(ctx.getString(R.string.tktn_google_account_type))
                            && syncColumn > 0) {
                        cur.getString(syncColumn);
                        // A raw contact is removed when its aggregate contact id was not recorded
                        // this pass. For example, a contact whose phone query returned null is
                        // never put in contactNames, so its raw contact is deleted here even
                        // though the contact still exists. Profile rows are deleted first, then
                        // the raw contact.
                        if (!contactNames.containsKey(contactId)) {
                            // remove the Elderix profile fields of the raw contact
                            deleteContactField(ctx, id, accountName);

                            // remove the raw contact itself
                            deleteRawContactField(ctx, id, accountName, accountType);
                        }
                    }
                }
            }
        }
        // Closed outside the count check so an empty, non-null cursor is closed too.
        if (cur != null) {
            cur.close();
        }

        // Reached only when the scan completes without an exception.
        syncCompleted = true;
        AppSettings.instance.setSyncAdapterGood(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(this);
        }
        ret = syncAdapter.getSyncAdapterBinder();
        return ret;
    }

    /**
     * Walks every contact with HAS_PHONE_NUMBER=1, collects its numbers, and either refreshes the
     * profile rows of the raw contacts already linked to it through SYNC2 or inserts a new raw
     * contact with a name row and profile rows. Each contact's writes go in separate batches, so
     * one contact's failure is only logged and the loop moves on.
     */
    private static boolean syncPhoneContacts(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();

        Cursor phones = resolver.query(Contacts.CONTENT_URI, contactProjection, Contacts.HAS_PHONE_NUMBER + "=1", null, null);
        if (phones == null) {
            // A null cursor stores the md5 of the literal "empty" as the address hash and ends the
            // pass with no contacts recorded, so the removal scan in performSync then deletes
            // every raw contact of the account type.
            AppSettings.instance.setAddressHash(ActivityThemer.md5Hex("empty"));
            return false;
        }

        if (phones.getCount() > 0) {

            String accountManagerTypeName = ctx.getString(R.string.tktn_google_account_type);
            AccountManager manager = AccountManager.get(ctx);
            Account[] accounts = manager.getAccountsByType(accountManagerTypeName);

            // With no account of the configured type nothing is written and contactNames stays
            // empty.
            if (accounts.length <= 0) {
                phones.close();
                return false;
            }

            // Only the first account returned by AccountManager receives raw contacts.
            Account account = accounts[0];

            logger.info("Starting sync on account {}", account);

            while (phones.moveToNext()) {

                // keys for contacts
                int idKey = phones.getColumnIndex(Contacts._ID);
                int displayNameKey = phones.getColumnIndex(Contacts.DISPLAY_NAME);

                long contactId = phones.getLong(idKey);
                String contactName = phones.getString(displayNameKey);

                Cursor profiles = resolver.query(Phone.CONTENT_URI, phoneProjection, Phone.CONTACT_ID + "=?",
                        new String[] { Long.toString(contactId) }, null);

                if (profiles != null) {
                    int phoneKey = profiles.getColumnIndex(Phone.NUMBER);

                    List<String> numbers = new ArrayList<String>();
                    while (profiles.moveToNext()) {
                        String number = profiles.getString(phoneKey);
                        if (number != null) {
                            // Numbers are passed through NameFormatter.toE164 before storage; rows
                            // with a null number are skipped, so the list may be empty.
                            number = NameFormatter.toE164(number);
                            numbers.add(number);
                        }
                    }
                    profiles.close();

                    // Recorded only when the phone query returned a cursor, even when it yielded
                    // no numbers, which protects this contact from the removal scan.
                    contactNames.put(contactId, contactName);

                    /*
                     * for every phone, add it to the destination account.
                     */

                    // check for existing raw contact entry
                    Uri uri = RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                            .build();

                    // Existing raw contacts are matched by the phone contact's id stored in SYNC2,
                    // so two contacts with the same name (SYNC1) keep a raw contact each.
                    Cursor cur = resolver.query(uri, null, RawContacts.SYNC2 + "=?", new String[] { Long.toString(contactId) }, null);

                    /*
                     * if there is a raw contact registered with Elderix, refresh its profile fields. If not, add a new one.
                     */

                    if (cur != null && cur.getCount() > 0) {
                        // Each matching raw contact gets its profile rows deleted and then rebuilt
                        // from the current numbers, so removed numbers disappear. The delete and
                        // the insert are separate batches, so a failure between them leaves the
                        // raw contact with no profile rows.
                        while (cur.moveToNext()) {
                            final long rawContactId = cur.getLong(cur.getColumnIndex(RawContacts._ID));

                            // delete existing raw contact Elderix fields
                            ContentResolver cResolver = ctx.getContentResolver();
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
                            // Only rows of the custom profile mimetype are deleted; the name row
                            // and other data stay.
                            builder.withSelection(Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[] { String.valueOf(rawContactId), "vnd.android.cursor.item/vnd.elderix.profile" });
                            ops.add(builder.build());

                            if (ops.size() > 0) {
                                try {
                                    cResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                                } catch (final Exception e) {
                                    logger.info("Can't delete contact's tktn field {}.", e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                logger.info("no account found to delete");
                            }

                            insertProfileFields(ctx, rawContactId, numbers);
                        }
                    } else {

                        // New raw contact: SYNC1 holds the display name and SYNC2 the phone
                        // contact id, which is the key the lookup above matches on the next pass.
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newInsert(ContactsContract.RawContacts.CONTENT_URI);
                        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
                        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
                        builder.withValue(RawContacts.SYNC1, contactName);
                        builder.withValue(RawContacts.SYNC2, Long.toString(contactId));

                        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                        operationList.add(builder.build());

                        // Display name
                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        // Back reference 0 takes the id produced by the raw-contact insert at
                        // index 0 of this batch, so every data row attaches to the new raw contact
                        // within one applyBatch.
                        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName);
                        operationList.add(builder.build());

                        for (String number : numbers) {
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
                            builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.elderix.profile");
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                            // DATA2 holds a fixed label and DATA3 holds "Text (" + the number as
                            // formatted by PhoneNumberUtils.formatNumber + ")".
                            builder.withValue(ContactsContract.Data.DATA2, "Elderix Profile");
                            String displayNumber = PhoneNumberUtils.formatNumber(number);
                            builder.withValue(ContactsContract.Data.DATA3, "Text (" + displayNumber + ")");
                            operationList.add(builder.build());
                        }
                        try {
                            resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
                        } catch (final Exception e) {
                            // A failed insert is only logged; the contact is already in
                            // contactNames, so the removal scan leaves it alone.
                            logger.info("Can't add a tktn field for {}.", contactName);
                        }
                    }

                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }

        phones.close();

        return false;
    }

    /**
     * Inserts one profile row per number against an existing raw contact id, using a literal id
     * rather than a back reference because the raw contact is already stored. An empty list
     * produces an empty batch, and any failure is only logged.
     */
    private static void insertProfileFields(Context ctx, long rawContactId, List<String> numbers) {

        ContentResolver cResolver = ctx.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (String number : numbers) {
            // add
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValue(ContactsContract.RawContacts.Entity.RAW_CONTACT_ID, rawContactId);
            builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.elderix.profile");
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            builder.withValue(ContactsContract.Data.DATA2, "Elderix Profile");
            String displayNumber = PhoneNumberUtils.formatNumber(number);
            builder.withValue(ContactsContract.Data.DATA3, "Text (" + displayNumber + ")");
            ops.add(builder.build());
        }
        try {
            cResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (final Exception e) {
            logger.error("Can't add a tktn field.");
        }
    }

    /**
     * Deletes a raw contact by id, limited to the given account name and type.
     * CALLER_IS_SYNCADAPTER=true asks the contacts provider to remove the row outright rather than
     * mark it deleted for a later sync. Returns false when the batch throws; performSync ignores
     * the result.
     */
    private static boolean deleteRawContactField(Context ctx, long ownerId, String accountName, String accountType) {
        boolean ret = true;
        ContentResolver cResolver = ctx.getContentResolver();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withSelection(RawContacts._ID + "=? and " + RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] { String.valueOf(ownerId), accountName, accountType });
        ops.add(builder.build());

        if (ops.size() > 0) {
            try {
                cResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (final Exception e) {
                ret = false;
                logger.info("Can't delete raw contact's tktn field {}.", e.getMessage());
                e.printStackTrace();
            }
        } else {
            logger.info("no account found to delete");
        }
        return ret;
    }

    /**
     * Deletes the custom profile data rows of a raw contact; performSync passes the account name
     * as address. Returns false when the batch throws, and the caller ignores the result.
     */
    private static boolean deleteContactField(Context ctx, long ownerId, String address) {
        boolean ret = true;

        ContentResolver cResolver = ctx.getContentResolver();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
        builder.withSelection(Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { String.valueOf(ownerId), "vnd.android.cursor.item/vnd.elderix.profile" });
        ops.add(builder.build());

        builder.withSelection(Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1
                + " = ?",
                new String[] { String.valueOf(ownerId), ContactsContract.Data.DATA1, address });
        ops.add(builder.build());

        if (ops.size() > 0) {
            try {
                cResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (final Exception e) {
                ret = false;
                logger.info("Can't delete contact's tktn field {}.", e.getMessage());
                e.printStackTrace();
            }
        } else {
            logger.info("no account found to delete");
        }
        return ret;
    }
}

/*
 * Reads the device address book through a ContentResolver into NumberContact objects, sends them
 * on in batches through MessageDispatcher, and creates, renames and deletes address-book contacts.
 * A background load goes from loadContactsAsync to ContactsLoadThread, which holds lock, then to
 * loadContactsFromUri and loadContactsFromResolver. Contacts are queued through queueContact, and
 * loadContactsFromUri does a final flush, sets loaded and posts an event. Lookup-key, display-name
 * and version caches let every pass after the first read only new contacts and contacts whose
 * raw-contact version changed. fullSync and lastContactCount are static, so all instances share
 * them.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsLoader extends AbstractXmppModule implements ModuleHost {
    private final ContactsModule owner;

    @Override
    public final ConnectionHolder getRoute() {
        return owner;
    }

    protected ContactsLoader(XmppConnection _connection, ContactsModule _owner) {
        super(_connection);
        owner = _owner;
    }

    static final Logger LOG = LoggerFactory.getLogger(ContactsLoader.class);
    /**
     * Becomes true after a background load has flushed its contacts and posted its event;
     * query-mode loads never set it.
     */
    private boolean loaded;

    /**
     * Number of raw contacts seen by the last version pass; it is reset to zero at the start of
     * each pass and counted up row by row, so a read during a pass sees a partial count.
     */
    public int rawContactCount;

    /**
     * True until a resolver pass completes both its contact loop and its version loop, and set
     * back by clearCaches; while true, every contact is read and versions are only recorded, never
     * compared.
     */
    private static boolean fullSync = true;

    private static final String[] CONTACT_PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.STARRED};
    private static final String[] PHONE_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
    private static final String[] EMAIL_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email.DATA};
    private static final String[] NAME_PROJECTION = new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, ContactsContract.CommonDataKinds.StructuredName.PREFIX, ContactsContract.CommonDataKinds.StructuredName.SUFFIX, ContactsContract.CommonDataKinds.Organization.COMPANY};
    private static final String[] RAW_CONTACT_PROJECTION = new String[]{ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.CONTACT_ID};

    /**
     * Contacts waiting to be sent, guarded by this object's monitor; null means none are pending,
     * and queueContact creates the set on demand.
     */
    private Set<Contact> pendingContacts = null;

    /**
     * Lookup key to contact id, with idToName as the reverse map; an incremental pass uses it to
     * skip contacts it already knows.
     */
    private final Map<String, Long> nameToId = new HashMap<>();
    private final Map<Long, String> idToName = new HashMap<>();
    /**
     * Contact id to the last raw-contact VERSION seen for it, compared in the version pass to find
     * edited contacts.
     */
    private final Map<Long, Integer> idToVersion = new HashMap<>();
    /**
     * Contact id to display name, compared when a known contact's lookup key changes to decide
     * whether to raise the change-notify flag.
     */
    private final Map<Long, String> idToDisplayName = new HashMap<>();
    /**
     * Row count of the last whole-list contact query; a smaller count on an incremental pass means
     * contacts were removed.
     */
    private static int lastContactCount;

    /**
     * Held by ContactsLoadThread for the whole load, so background loads run one after another;
     * queryContact and findOrCreateContact do not take it.
     */
    final Object lock = new Object();
    private final AtomicInteger loadCounter = new AtomicInteger();

    /**
     * Forces the next pass to be a full one by setting fullSync and emptying every cache;
     * pendingContacts and lastContactCount are left as they are.
     */
    public final void clearCaches() {
        fullSync = true;
        nameToId.clear();
        idToName.clear();
        idToDisplayName.clear();
        idToVersion.clear();
    }

    public final void loadContacts(final Context context) {
        loadContactsAsync(context, null);
    }

    /**
     * A null context starts nothing; a null URI makes the thread load the whole address book
     * rather than one contact.
     */
    public final void loadContactsAsync(final Context _context, final Uri _uri) {
        if (_context != null) {
            new ContactsLoadThread(this, "contacts-loader " + loadCounter.incrementAndGet(), _context, _uri).start();
        }
    }

    /**
     * Runs synchronously on the caller's thread in query mode and returns the first contact read,
     * or null. It still updates the caches, runs the version pass (which may queue changed
     * contacts that stay pending until the next flush), clears fullSync and rewrites the address
     * hash, but it neither flushes nor sets loaded.
     */
    public final NumberContact queryContact(final Context _context, final Uri uri) {
        return loadContactsFromUri(_context, uri, true);
    }

    NumberContact loadContactsFromUri(final Context context, final Uri queryUri, final boolean query) {
        NumberContact firstResult = null;
        Set<Contact> toBeSent;
        if (context == null) {
            LOG.warn("No context!!!", new Throwable("How did we get there?"));
        } else {
            final ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                LOG.warn("No resolver in context!!!", new Throwable("How did we get there?"));
            } else {
                firstResult = loadContactsFromResolver(resolver, queryUri, query);

                // Query mode returns before the flush, so contacts queued by its version pass wait
                // for the next background load or the next 512-contact batch.
                if (query) {
                    return firstResult;
                }
                // The pending set is taken and cleared under the monitor so queueContact cannot
                // add to a set that is being sent; the send itself happens outside the monitor.
                synchronized (this) {
                    toBeSent = this.pendingContacts;
                    this.pendingContacts = null;
                }
                notifyContactsAdded(toBeSent);
                this.loaded = true;
                connection.postEvent("loaded-xmpp-roster", null);
            }
        }
        return firstResult;
    }

    private NumberContact loadContactsFromResolver(final ContentResolver resolver, final Uri queryUri, final boolean query) {
        NumberContact firstResult = null;
        // With a URI, that row is read unfiltered; without one, only contacts with
        // HAS_PHONE_NUMBER=1 are listed.
        final Cursor cursor = resolver.query(queryUri != null ? queryUri : ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, queryUri != null ? null : (ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1"), null, null);
        if (cursor != null) {
            final int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            final int keyColumn = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            final int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            final int photoIdColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
            final int starredColumn = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);

            int i = 0;
            while (cursor.moveToNext()) {
                i++;
                final long id = cursor.getLong(idColumn);
                final String key = cursor.getString(keyColumn);
                final String name = cursor.getString(nameColumn);
                final long photoId = cursor.getLong(photoIdColumn);

                // On an incremental pass, a lookup key that is already known is skipped entirely.
                // Changes to such contacts are caught by the version pass below. A contact asked
                // for by its URI is read again.
                if (fullSync || queryUri != null || !nameToId.containsKey(key)) {
                    // known contact whose lookup key changed
                    if (!fullSync && queryUri == null && idToName.containsKey(id)) {
                        // The id is known but its key is not: the old key's entry is dropped and
                        // both maps point at the new key. The contact is not reloaded or queued
                        // here; only a changed display name raises the change-notify flag.
                        final String oldKey = idToName.get(id);
                        if (oldKey != null) {
                            nameToId.remove(oldKey);
                        }
                        nameToId.put(key, id);
                        idToName.put(id, key);
                        if (!StringUtils.areEqual(idToDisplayName.get(id), name)) {
                            AppSettings.instance.setContactsChangeNotify(true);
                        }
                        continue;
                    }
                    // Reached for every row on a full pass, for a URI query, and on an incremental
                    // pass for a key and an id that are both new; the caches are filled before the
                    // details are read.
                    nameToId.put(key, id);
                    idToName.put(id, key);
                    idToDisplayName.put(id, name);

                    final NumberContact contact = new NumberContact(name, key);
                    contact.contactId = id;
                    contact.dataId = photoId;
                    if (cursor.getInt(starredColumn) == 1) {
                        contact.setFavorite(true);
                    }

                    // Each of these runs its own query filtered by contact id, so one contact
                    // costs three more queries, four when a structured name row exists and
                    // loadCompany runs.
                    loadNames(resolver, id, name, contact);
                    loadPhones(resolver, id, contact);
                    loadEmails(resolver, id, contact);

                    // In query mode the first contact built is returned at once and never queued;
                    // the version pass below still runs.
                    if (query) {
                        firstResult =  contact;
                        break;
                    }

                    queueContact(contact);
                }
            }
            // Only an incremental whole-list pass compares counts: if the previous pass listed 120
            // contacts and this one lists 118, some were removed, so the change-notify flag is
            // raised.
            if (!fullSync && queryUri == null && lastContactCount > cursor.getCount()) {
                AppSettings.instance.setContactsChangeNotify(true);
            }
            if (queryUri == null) {
                lastContactCount = cursor.getCount();
            }
            cursor.close();
            // Reserves 16 characters per contact row read, e.g. 100 rows give room for 1600; the
            // builder grows if that is too little.
            final StringBuilder builder = new StringBuilder(i << 4);

            // The version pass lists every raw contact, with no phone-number filter, to catch
            // edits to contacts the first loop skipped.
            final Cursor newCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACT_PROJECTION, null, null, null);
            if (newCursor == null) {
                // Without a raw-contact cursor the method returns null, even in query mode, and
                // leaves fullSync and the address hash unchanged.
                return null;
            }
            newCursor.moveToFirst();

            final int versionColumn = newCursor.getColumnIndex(ContactsContract.RawContacts.VERSION);
            final int contactColumn = newCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            rawContactCount = 0;
            for (int j = 0; j < newCursor.getCount(); j++) {
                final int version = newCursor.getInt(versionColumn);
                final long contact = newCursor.getLong(contactColumn);


                // Index and version are appended with no separator, e.g. versions 3 and 7 on rows
                // 0 and 1 give 0317; the hashed text changes when any version or the number of
                // rows changes.
                builder.append(j);
                builder.append(version);

                // On a full pass, or for a contact id with no stored version, the version is only
                // recorded; comparison happens only on incremental passes for known ids.
                if (!fullSync && idToVersion.get(contact) != null) {
                    // A changed version for a positive contact id is stored first, then the
                    // contact is read again through a lookup URI built from its id and cached
                    // lookup key.
                    if (idToVersion.get(contact) != version && contact > 0) {
                        idToVersion.put(contact, version);
                        final Cursor oneContacts = resolver.query(ContactsContract.Contacts.getLookupUri(contact, idToName.get(contact)), CONTACT_PROJECTION, null, null, null);

                        // nameColumn and photoIdColumn come from the first cursor; they still fit
                        // here because this query uses the same CONTACT_PROJECTION.
                        if (oneContacts != null && oneContacts.moveToFirst()) {
                            final String name = oneContacts.getString(nameColumn);
                            final long photoId = oneContacts.getLong(photoIdColumn);
                            // The reload is queued whatever the display name, and the stored
                            // display name is updated.
                            idToDisplayName.put(contact, name);
                            final NumberContact newContact = new NumberContact(name, idToName.get(contact));

                            loadNames(resolver, contact, name, newContact);
                            loadPhones(resolver, contact, newContact);
                            loadEmails(resolver, contact, newContact);
                            newContact.contactId = contact;
                            newContact.dataId = photoId;
                            queueContact(newContact);

                        }
                        if (oneContacts != null) {
                            oneContacts.close();
                        }
                    }
                } else {
                    idToVersion.put(contact, version);
                }
                newCursor.moveToNext();
                this.rawContactCount++;
            }

            if (newCursor != null) {
                newCursor.close();
            }
            // Cleared only once both loops finish, so the call after this one is incremental,
            // whether this was a background load or a query.
            fullSync = false;
            // The MD5 hex of the index-version text is stored as the address hash on every
            // completed pass.
            final String hash = ActivityThemer.md5Hex(builder.toString());
            AppSettings.instance.setAddressHash(hash);
        } else {
            // Without a contact cursor the hash of the fixed text empty is stored and fullSync
            // stays as it was.
            AppSettings.instance.setAddressHash(ActivityThemer.md5Hex("empty"));
        }
        return firstResult;
    }

    /**
     * Adds every Email DATA value of the contact, across all its raw contacts, through addGroup; a
     * null cursor adds nothing.
     */
    private static void loadEmails(final ContentResolver resolver, final long uid, final NumberContact
            contact) {
        final Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{Long.toString(uid)}, null);
        if (emails != null) {
            final int data1column = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            while (emails.moveToNext()) {
                contact.addGroup(emails.getString(data1column));
            }
            emails.close();
        }

    }

    /**
     * Turns each Phone row of the contact into a PhoneNumber2. TYPE is read as text: null, the
     * text null, or a value that does not parse gives Other, and a parsed code goes through
     * typeFromCode, e.g. 2 gives Mobile. Only a Custom result keeps the LABEL text. unlinkNumbers
     * runs after all numbers are added, and only when the cursor was not null.
     */
    private static void loadPhones(final ContentResolver resolver, final long uid, final NumberContact contact) {
        final Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{Long.toString(uid)}, null);
        if (phones != null) {
            final int numberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int labelColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            final int typeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            while (phones.moveToNext()) {
                final String number = phones.getString(numberColumn);

                final String label = phones.getString(labelColumn);
                final String type = phones.getString(typeColumn);
                PhoneLabel pt = PhoneLabel.Other;
                if (type != null && !StringUtils.areEqual(type, "null")) {
                    try {
                        pt = PhoneNumber2.typeFromCode(Integer.parseInt(type));
                    } catch (final NumberFormatException e) {
                        // noinspection UnusedAssignment
                        pt = PhoneLabel.Other;
                    }
                }

                final PhoneNumber2 phoneNumber2 = pt == PhoneLabel.Custom ? new PhoneNumber2(number, label) : new PhoneNumber2(number, pt);
                contact.addNumber(phoneNumber2);
            }
            phones.close();
            contact.unlinkNumbers();
        }
    }

    private static void loadNames(
            final ContentResolver resolver, final long uid,
            final String name, final NumberContact contact
    ) {
        // Reads StructuredName rows; the company comes from the Organization rows. Only the first
        // matching row is read.
        final Cursor names = resolver.query(ContactsContract.Data.CONTENT_URI, NAME_PROJECTION,
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?",
                new String[]{Long.toString(uid), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null
        );
        if (names != null) {
            final int firstNameColumn = names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            final int middleNameColumn = names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            final int lastNameColumn = names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            final int suffixColumn = names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
            final int prefixColumn = names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
            // should be only one!
            if (names.moveToNext()) {
                // The company is looked up only when a name row exists, so a contact with no
                // StructuredName row gets no company either.
                final String company = loadCompany(resolver, uid);
                final String firstName = names.getString(firstNameColumn);
                final String lastName = names.getString(lastNameColumn);
                final String middleName = names.getString(middleNameColumn);
                final String suffix = names.getString(suffixColumn);
                final String prefix = names.getString(prefixColumn);

                if (company != null) {
                    contact.nameFields.setField(NameField.FIELD_COMPANY, company);
                }

                if (firstName != null) {
                    contact.nameFields.setField(NameField.FIELD_FIRSTNAME, firstName);
                }
                if (lastName != null) {
                    contact.nameFields.setField(NameField.FIELD_LASTNAME, lastName);
                }
                if (middleName != null) {
                    contact.nameFields.setField(NameField.FIELD_MIDDLENAME, middleName);
                }
                if (suffix != null) {
                    contact.nameFields.setField(NameField.FIELD_SUFFIX, suffix);
                }
                if (prefix != null) {
                    contact.nameFields.setField(NameField.FIELD_PREFIX, prefix);
                }
                // The display name always comes from the Contacts row passed in by the caller, not
                // from the StructuredName row.
                contact.nameFields.setField(NameField.FIELD_DISPLAYNAME, name);
            }

            names.close();
        }
    }

    /**
     * Returns COMPANY of the contact's first Organization row, or null when there is none or the
     * cursor is null.
     */
    private static String loadCompany(final ContentResolver resolver, final long uid) {
        String company = null;
        final Cursor orgs = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY},
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=?",
                new String[]{Long.toString(uid), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
        if (orgs != null) {
            if (orgs.moveToNext()) {
                company = orgs.getString(0);
            }
            orgs.close();
        }
        return company;
    }

    /**
     * Null contacts are ignored. The set is a HashSet, so a contact equal to one already pending
     * is not added twice. At 512 pending contacts the set is detached under the monitor and sent
     * after leaving it, so the send does not hold the monitor; the 512th add sends 512 contacts
     * and the next add starts a new set.
     */
    private void queueContact(final NumberContact contact) {
        if (contact == null) {
            return;
        }
        Set<Contact> toBeSent = null;
        synchronized (this) {

            if (this.pendingContacts == null) {
                this.pendingContacts = new HashSet<>(1024);
            }

            this.pendingContacts.add(contact);
            if (this.pendingContacts.size() >= 512) {
                toBeSent = this.pendingContacts;
                this.pendingContacts = null;
            }
        }
        if (toBeSent != null) {
            notifyContactsAdded(toBeSent);
        }
    }

    /**
     * Sends nothing for null or empty input; otherwise all contacts go out in one payload built
     * under the key cnti, as a ManyContactAdded notification through notifyAndWait.
     */
    private void notifyContactsAdded(Collection<Contact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        String payload = MessageDispatcher.instance.createBunchWith("cnti", contacts);
        MessageDispatcher.instance.notifyAndWait(this, "ManyContactAdded", payload);
    }

    @Override
    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * A null context falls back to the application context; the result is the first account of
     * type com.google, or null when there is none.
     */
    public static Account getGoogleAccount(Context context) {
        if (context == null) {
            context = ElderixApplication.getAppContext();
        }
        final Account[] accounts =
                AccountManager.get(context)
                    .getAccountsByType("com.google");
        if (accounts == null || accounts.length == 0) {
            return null;
        }
        final Account account = accounts[0];
        return account;
    }

    /**
     * Looks for a Data row whose display name is the request's name and whose email value is the
     * lowercased host form of its jid; a match is reloaded in query mode. Otherwise a raw contact
     * is inserted for that account, with group membership, email and structured name rows, and the
     * new contact is read back. Returns null for a null request or when the insert path throws.
     */
    public final NumberContact findOrCreateContact(final Context context, final ContactRequest request) {
        if (request == null) {
            return null;
        }
        NumberContact firstResult = null;
        final Account account = getGoogleAccount(context);
        final String[] params = new String[]{request.getName(), ActivityThemer.getLowerCaseHost(request.getJid())};
        // do we already have this contact?
        final String[] projection = new String[]{ContactsContract.Data.CONTACT_ID};
        final String where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.CommonDataKinds.Email.DATA + " = ?";
        final Cursor query = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                projection, where, params, null
        );
        long cid = -1;
        if (query.moveToFirst()) {
            cid = query.getLong(0);
        }
        query.close();
        if (cid > 0) {
            // The URI is the contacts content URI plus /id, e.g. .../contacts/42; a URI query
            // reads that row even when its lookup key is already cached.
            firstResult = loadContactsFromUri(context, Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + cid), true);
        } else {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
            // This insert is index 0 in the batch; every later row takes its RAW_CONTACT_ID from
            // it through withValueBackReference(..., 0), so it has to stay first.
            operations.add(op.build());
            // find group id
            Long groupId = null;
            String[] groupProjection = new String[]{ContactsContract.Groups._ID};
            String groupSelection = ContactsContract.Groups.ACCOUNT_TYPE + " = 'com.google' " +
                    " AND  " + ContactsContract.Groups.GROUP_VISIBLE + " = 1";
            // Sorted by _ID, so the visible com.google group with the lowest id is used; without
            // one, the membership row is left out.
            final Cursor groupQuery = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupProjection, groupSelection, null, ContactsContract.Groups._ID);
            if (groupQuery.moveToFirst()) {
                groupId = groupQuery.getLong(0);
            }
            groupQuery.close();

            if (groupId != null) {
                op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                operations.add(op.build());
            }

            // The email row is added only for a non-empty jid and stores the same lowercased host
            // form the lookup above matched on.
            if (!StringUtils.isEmpty(request.getJid())) {
                op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, ActivityThemer.getLowerCaseHost(request.getJid()));
                operations.add(op.build());
            }

            op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, request.getName());
            operations.add(op.build());
            try {
                final ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                // results[0] belongs to the raw contact insert, so its URI holds the new raw
                // contact id, which is mapped to the aggregate contact id before reading.
                long cid2 = ContentUris.parseId(results[0].uri);
                cid2 = rawIdToContactId(context, cid2);
                firstResult = loadContactsFromUri(context, Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + cid2), true);
            } catch (Exception e) {
                final String message = "Failed to insert number contact named " + request.getName();
            }
        }
        return firstResult;
    }

    /**
     * Returns the CONTACT_ID of the raw contact with id rid, or -1 when no row matches or the
     * query throws; the cursor is closed on every path.
     */
    private static long rawIdToContactId(final Context context, final long rid) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    ContactsContract.RawContacts.CONTACT_ID};
            cursor = context.getContentResolver().
                query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    ContactsContract.RawContacts._ID + "=" + rid,
                    null,
                    null
                );
            if (cursor.moveToFirst()){
                final int contactIdIdx = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                return cursor.getLong(contactIdIdx);
            }
            return -1;
        } catch(Exception e) {
            LOG.error("Failed to convert raw id " + rid + " to contact id", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static void deleteContact(final Context context, final NumberContact contact) {
        // Deletes through the lookup URI built from the contact's key; the loader's caches are not
        // touched here.
        final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getKey());
        context.getContentResolver().delete(contactUri, null, null);
    }

    /**
     * Writes the name fields of newName onto the contact's StructuredName row, and the company
     * onto its Organization row. Fields that are absent are written as null, which clears them.
     */
    public static void updateContactName(final Context context, final NumberContact contact, final NumberContact newName){
        // Updates match by contact id, so every Organization and StructuredName row of the
        // contact's raw contacts is changed; where no such row exists nothing is inserted.
        final ContentValues companyValues = new ContentValues();
        companyValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, newName.nameFields.getField(NameField.FIELD_COMPANY));
        context.getContentResolver().update(
                ContactsContract.Data.CONTENT_URI,
                companyValues,
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=?",
                new String[]{String.valueOf(contact.contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}
        );
        final ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newName.nameFields.getField(NameField.FIELD_FIRSTNAME));
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newName.nameFields.getField(NameField.FIELD_LASTNAME));
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, newName.nameFields.getField(NameField.FIELD_MIDDLENAME));
        values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, newName.nameFields.getField(NameField.FIELD_SUFFIX));
        values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, newName.nameFields.getField(NameField.FIELD_PREFIX));
        final int result = context.getContentResolver().update(
                ContactsContract.Data.CONTENT_URI,
                values,
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?",
                new String[]{String.valueOf(contact.contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}
        );
        final String message = "updated " + result;
    }
}

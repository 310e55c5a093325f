package com.elderix.intandroid.jobs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowContentResolver;

import com.elderix.intandroid.HostedApplication;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's contacts provider (com.android.contacts), which Robolectric lacks, kept in memory:
 * raw contacts with their data rows, joined into contacts by display name as Android aggregates
 * them; contacts, raw_contacts, data, data/phones, data/emails, contacts/lookup and groups, with
 * selections of "column = ?|value" joined by AND. A run registers it and puts its contacts in
 * through the ContentResolver, as a contacts app does.
 */
public class DeviceContacts extends ContentProvider {
    private static final List<Map<String, Object>> contacts = new ArrayList<>();
    private static final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private static final List<Map<String, Object>> data = new ArrayList<>();
    private static final List<Map<String, Object>> groups = new ArrayList<>();
    private static long nextId = 1;

    /** The contacts on the device when the app starts: name, then numbers and e-mail addresses. */
    static final String[][] PHONE_BOOK = {
        {"Bob Stone", "+12125550202"},
        {"Carol White", "+12125550303"},
        {"Dan Roe", "+13105550404", "dan@mail.example"},
        {"Eve Park", "+12125550505"},
    };

    /**
     * The device the job runs name in @Config(application = ...): before the app starts, its
     * contacts provider is there with the phone book in it.
     */
    public static class Device extends HostedApplication {
        @Override
        public void onCreate() {
            DeviceContacts provider = new DeviceContacts();
            ProviderInfo info = new ProviderInfo();
            info.authority = ContactsContract.AUTHORITY;
            provider.attachInfo(this, info);
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
            try {
                for (String[] entry : PHONE_BOOK) {
                    add(entry[0], java.util.Arrays.copyOfRange(entry, 1, entry.length));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Adds a phone contact (no account) with this name, numbers and e-mail addresses; returns its contact id. */
    public static long add(String name, String... points) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
                .withValue(StructuredName.GIVEN_NAME, name.split(" ")[0])
                .withValue(StructuredName.FAMILY_NAME, name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : null)
                .build());
        for (String point : points) {
            ops.add(point.contains("@")
                    ? ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, point).build()
                    : ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, point)
                            .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        long raw = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        synchronized (DeviceContacts.class) {
            return (Long) find(rawContacts, raw).get(RawContacts.CONTACT_ID);
        }
    }

    /** The rows of a table as kept: "contacts", "raw_contacts", "data". */
    public static synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    private static List<Map<String, Object>> table(String name) {
        return name.equals("contacts") ? contacts : name.equals("raw_contacts") ? rawContacts
                : name.equals("groups") ? groups : data;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("data") && path.size() == 2) {
            synchronized (DeviceContacts.class) {
                Map<String, Object> row = find(data, Long.parseLong(path.get(1)));
                return row == null ? null : (String) row.get(Data.MIMETYPE);
            }
        }
        return path.size() == 1 ? "vnd.android.cursor.dir/" + path.get(0) : "vnd.android.cursor.item/" + path.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        synchronized (DeviceContacts.class) {
            return queryKept(uri, projection, selection, args);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (DeviceContacts.class) {
            return insertKept(uri, values);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        synchronized (DeviceContacts.class) {
            return updateKept(uri, values, selection, args);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        synchronized (DeviceContacts.class) {
            return deleteKept(uri, selection, args);
        }
    }

    private Cursor queryKept(Uri uri, String[] projection, String selection, String[] args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : view(uri)) {
            if (matches(row, selection, args)) {
                rows.add(row);
            }
        }
        if (projection == null) {
            Set<String> columns = new LinkedHashSet<>();
            for (Map<String, Object> row : rows) {
                columns.addAll(row.keySet());
            }
            if (columns.isEmpty()) {
                columns.add("_id");
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The rows a URI names, each with the columns Android joins into it. */
    private List<Map<String, Object>> view(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (table.equals("contacts")) {
            String lookup = path.size() > 2 && path.get(1).equals("lookup") ? path.get(2) : null;
            Long id = path.size() == 2 ? Long.valueOf(path.get(1)) : null;
            for (Map<String, Object> c : contacts) {
                if ((lookup == null || lookup.equals(c.get(Contacts.LOOKUP_KEY))) && (id == null || id.equals(c.get("_id")))) {
                    Map<String, Object> row = new LinkedHashMap<>(c);
                    row.put(Contacts.HAS_PHONE_NUMBER, hasPhone((Long) c.get("_id")) ? 1 : 0);
                    rows.add(row);
                }
            }
        } else if (table.equals("raw_contacts")) {
            String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
            String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
            for (Map<String, Object> r : rawContacts) {
                if ((accountName == null || accountName.equals(r.get(RawContacts.ACCOUNT_NAME)))
                        && (accountType == null || accountType.equals(r.get(RawContacts.ACCOUNT_TYPE)))
                        && (path.size() < 2 || Long.valueOf(path.get(1)).equals(r.get("_id")))) {
                    rows.add(new LinkedHashMap<>(r));
                }
            }
        } else if (table.equals("data")) {
            String kind = path.size() == 2 && path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE
                    : path.size() == 2 && path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : null;
            Long id = path.size() == 2 && kind == null ? Long.valueOf(path.get(1)) : null;
            for (Map<String, Object> d : data) {
                if ((kind == null || kind.equals(d.get(Data.MIMETYPE))) && (id == null || id.equals(d.get("_id")))) {
                    Map<String, Object> row = new LinkedHashMap<>(d);
                    Map<String, Object> raw = find(rawContacts, (Long) d.get(Data.RAW_CONTACT_ID));
                    if (raw != null) {
                        row.put(Data.CONTACT_ID, raw.get(RawContacts.CONTACT_ID));
                        row.put(RawContacts.ACCOUNT_NAME, raw.get(RawContacts.ACCOUNT_NAME));
                        row.put(RawContacts.ACCOUNT_TYPE, raw.get(RawContacts.ACCOUNT_TYPE));
                        Map<String, Object> c = find(contacts, (Long) raw.get(RawContacts.CONTACT_ID));
                        if (c != null) {
                            row.put(Data.DISPLAY_NAME, c.get(Contacts.DISPLAY_NAME));
                            row.put(Data.LOOKUP_KEY, c.get(Contacts.LOOKUP_KEY));
                        }
                    }
                    rows.add(row);
                }
            }
        } else if (table.equals("groups")) {
            for (Map<String, Object> g : groups) {
                rows.add(new LinkedHashMap<>(g));
            }
        }
        return rows;
    }

    private boolean hasPhone(long contactId) {
        for (Map<String, Object> d : data) {
            Map<String, Object> raw = find(rawContacts, (Long) d.get(Data.RAW_CONTACT_ID));
            if (Phone.CONTENT_ITEM_TYPE.equals(d.get(Data.MIMETYPE)) && raw != null
                    && Long.valueOf(contactId).equals(raw.get(RawContacts.CONTACT_ID))) {
                return true;
            }
        }
        return false;
    }

    private Uri insertKept(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        Map<String, Object> row = new LinkedHashMap<>();
        long id = nextId++;
        row.put("_id", id);
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        if (table.equals("raw_contacts")) {
            row.put(RawContacts.VERSION, 1);
            row.put(RawContacts.DELETED, 0);
            Map<String, Object> contact = new LinkedHashMap<>();
            long contactId = nextId++;
            contact.put("_id", contactId);
            contact.put(Contacts.LOOKUP_KEY, "lk" + contactId);
            contact.put(Contacts.DISPLAY_NAME, null);
            contact.put(Contacts.STARRED, 0);
            contact.put(Contacts.PHOTO_ID, 0L);
            contacts.add(contact);
            row.put(RawContacts.CONTACT_ID, contactId);
            rawContacts.add(row);
        } else if (table.equals("data")) {
            Map<String, Object> raw = find(rawContacts, ((Number) row.get(Data.RAW_CONTACT_ID)).longValue());
            if (raw == null) {
                throw new IllegalArgumentException("No raw contact for " + values);
            }
            row.put(Data.RAW_CONTACT_ID, raw.get("_id"));
            data.add(row);
            changed(raw);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.get(Data.MIMETYPE))) {
                named(raw, (String) row.get(StructuredName.DISPLAY_NAME));
            }
        } else if (table.equals("groups")) {
            groups.add(row);
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** Names the raw contact's contact; a contact of the same name takes the raw contact in, as Android joins them. */
    private void named(Map<String, Object> raw, String name) {
        Map<String, Object> own = find(contacts, (Long) raw.get(RawContacts.CONTACT_ID));
        for (Map<String, Object> c : contacts) {
            if (c != own && name != null && name.equals(c.get(Contacts.DISPLAY_NAME))) {
                raw.put(RawContacts.CONTACT_ID, c.get("_id"));
                dropEmptyContacts();
                return;
            }
        }
        own.put(Contacts.DISPLAY_NAME, name);
    }

    private static void changed(Map<String, Object> raw) {
        raw.put(RawContacts.VERSION, ((Integer) raw.get(RawContacts.VERSION)) + 1);
    }

    private int updateKept(Uri uri, ContentValues values, String selection, String[] args) {
        int n = 0;
        List<String> path = uri.getPathSegments();
        for (Map<String, Object> row : targets(uri, selection, args)) {
            for (String key : values.keySet()) {
                row.put(key, values.get(key));
            }
            if (path.get(0).equals("data")) {
                Map<String, Object> raw = find(rawContacts, (Long) row.get(Data.RAW_CONTACT_ID));
                changed(raw);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.get(Data.MIMETYPE))) {
                    String name = values.getAsString(StructuredName.DISPLAY_NAME);
                    if (name == null) {
                        name = join(row.get(StructuredName.GIVEN_NAME), row.get(StructuredName.FAMILY_NAME));
                        row.put(StructuredName.DISPLAY_NAME, name);
                    }
                    Map<String, Object> c = find(contacts, (Long) raw.get(RawContacts.CONTACT_ID));
                    c.put(Contacts.DISPLAY_NAME, name);
                }
            }
            n++;
        }
        notifyChange();
        return n;
    }

    private static String join(Object first, Object last) {
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    private int deleteKept(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> gone = targets(uri, selection, args);
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts")) {
            for (Map<String, Object> c : gone) {
                for (Iterator<Map<String, Object>> i = rawContacts.iterator(); i.hasNext();) {
                    Map<String, Object> raw = i.next();
                    if (c.get("_id").equals(raw.get(RawContacts.CONTACT_ID))) {
                        deleteData((Long) raw.get("_id"));
                        i.remove();
                    }
                }
            }
            contacts.removeAll(gone);
        } else if (table.equals("raw_contacts")) {
            for (Map<String, Object> raw : gone) {
                deleteData((Long) raw.get("_id"));
            }
            rawContacts.removeAll(gone);
            dropEmptyContacts();
        } else {
            table(table).removeAll(gone);
        }
        notifyChange();
        return gone.size();
    }

    private void deleteData(long rawId) {
        for (Iterator<Map<String, Object>> i = data.iterator(); i.hasNext();) {
            if (Long.valueOf(rawId).equals(i.next().get(Data.RAW_CONTACT_ID))) {
                i.remove();
            }
        }
    }

    private static void dropEmptyContacts() {
        for (Iterator<Map<String, Object>> i = contacts.iterator(); i.hasNext();) {
            Object id = i.next().get("_id");
            boolean used = false;
            for (Map<String, Object> raw : rawContacts) {
                used |= id.equals(raw.get(RawContacts.CONTACT_ID));
            }
            if (!used) {
                i.remove();
            }
        }
    }

    /** The kept rows (not copies) a URI and selection name. */
    private List<Map<String, Object>> targets(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> table = table(path.get(0));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> shown : view(uri)) {
            if (matches(shown, selection, args)) {
                rows.add(find(table, (Long) shown.get("_id")));
            }
        }
        return rows;
    }

    private static Map<String, Object> find(List<Map<String, Object>> table, long id) {
        for (Map<String, Object> row : table) {
            if (Long.valueOf(id).equals(row.get("_id"))) {
                return row;
            }
        }
        return null;
    }

    /** "a = ? AND b != 'x' AND c=1": each column compared with its argument or value, as text or number. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        int arg = 0;
        for (String clause : selection.trim().split("(?i)\\s+and\\s+")) {
            boolean not = clause.contains("!=");
            String[] sides = clause.split("!=|=", 2);
            String column = sides[0].trim();
            String value = sides[1].trim();
            if (value.equals("?")) {
                value = args[arg++];
            } else if (value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (same(row.get(column), value) == not) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object kept, String value) {
        if (kept == null || value == null) {
            return kept == value;
        }
        if (kept instanceof Number) {
            try {
                return ((Number) kept).longValue() == Long.parseLong(value);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return kept.toString().equals(value);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}

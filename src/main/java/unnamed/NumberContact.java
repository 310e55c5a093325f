package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phone-book contact with numbers, optional app account id, and a cached contact point list reset
 * on every change.
 */
public final class NumberContact extends Contact {

    private static final Logger LOG = LoggerFactory.getLogger(NumberContact.class);

    private final Set<PhoneNumber> numbers = new HashSet<PhoneNumber>(2);
    private final String sourceKey;
    public long contactId, dataId;

    private boolean linked;
    private GuidAddress guid;

    public NumberContact(final String name, final String key) {
        setName(name);

        sourceKey = key;

        load();
    }


    public final void addNumber(final PhoneNumber phoneNo)
    {
        // Account addresses are kept only in guid, never in numbers.
        if (phoneNo instanceof GuidAddress) {
            return;
        }

        numbers.add(phoneNo);
        // Once linked, each new number is checked for an account id.
        if (linked)
        {
            final String id = DidCache.INSTANCE.getLinkedId(phoneNo);
            if (id != null) {
                setGuid(id, null);
            }
        }

        contactPoints = null;
    }

    public final Set<PhoneNumber> getNumbers() {
        if (guid == null) {
            return numbers;
        }

        // Returns a new set when guid exists, so adding to it does not change the contact;
        // otherwise the live set is returned.
        Set<PhoneNumber> phoneNumbers = new HashSet<PhoneNumber>(numbers.size() + 1);
        phoneNumbers.addAll(numbers);
        phoneNumbers.add(guid);

        return phoneNumbers;
    }

    @Override
    public final void addGroup(final String groupId) {
        super.addGroup(groupId);
        contactPoints = null;
    }

    @Override
    public final List<ContactPoint> getContactPoints() {
        List<ContactPoint> addresses = contactPoints;
        if (addresses == null) {
            addresses = new ArrayList<ContactPoint>();

            if (guid != null) {
                addresses.add(new ContactPoint(this, guid, ContactPointType.GUID));
            }

            if (groups != null) {
                for (final String g : groups) {
                    addresses.add(new ContactPoint(this, g, ContactPointType.Email));
                }
            }

            if (numbers != null) {
                for (final PhoneNumber p : numbers) {
                    addresses.add(new ContactPoint(this, p, ContactPointType.Phone));
                }
            }

            contactPoints = addresses;
        }

        return addresses;
    }


    @Override
    public final boolean equals(final Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        }
        else if (o == null) {
            result = false;
        }
        else if (!(o instanceof NumberContact)) {
            result = false;
        }
        else {
            final NumberContact that = (NumberContact)o;
            // Matching positive contact ids decide equality; otherwise equal non-null source keys.
            if (that.contactId == this.contactId && this.contactId > 0) {
                result = true;
            }
            else {
                String a = this.sourceKey;
                String b = that.sourceKey;
                if (a == null || b == null) {
                    result = false;
                }
                else {
                    result = a.equals(b);
                }
            }
        }
        return result;
    }

    public final Bitmap loadPhoto(ContentResolver cr)
    {
        Bitmap bitmap = null;
        try {
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
            if (photoDataStream != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(photoDataStream);
                } finally {
                    photoDataStream.close();
                }
            }
            else {
                bitmap = loadPhotoData(cr);
            }

            if (bitmap != null) {
                // crop to a centred square
                int offx = 0;
                int offy = 0;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                // Crops to a centred square, for example 300x200 gives offx 50 and a 200x200
                // image.
                if (w > h) {
                    offx = (w - h) / 2;
                    w = h;
                }
                if (h > w) {
                    offy = (h - w) / 2;
                    h = w;
                }

                bitmap = Bitmap.createBitmap(bitmap, offx, offy, w, h);
            }
        }
        catch (Throwable e) {
            // keep whatever photo was loaded so far
        }

        return bitmap;
    }

    private Bitmap loadPhotoData(ContentResolver cr)
    {
        byte[] photoData = null;

        Cursor photoCursor = null;
        try {

            // Looks up the photo data within the contacts-specific data table
            Uri mUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
            final String[] mProjection =
                    {
                            ContactsContract.CommonDataKinds.Photo.PHOTO
                    };
            photoCursor = cr.query(mUri, mProjection, null, null, null);

            // A null cursor throws here and is caught as no photo.
            if (photoCursor.moveToFirst()) {
                photoData = photoCursor.getBlob(0);
            }
        } catch (Exception e) {
            // treated as no photo
        } finally {

            // Ensures the cursor is closed
            if (photoCursor != null) {
                photoCursor.close();
            }

        }

        Bitmap bitmap = null;
        if (photoData != null) {
            bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
        }

        return bitmap;
    }


    /**
     * Returns a constant, since equality may rest on either the contact id or the source key
     * and no narrower hash agrees with both.
     */
    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String describe() { return name; }

    @Override
    public final String toString() { return "<Number Contact> " + getName() + ": " + getNumbers(); }

    public final String getKey(){
        return sourceKey;
    }

    /**
     * When several ids appear the lexicographically smallest wins, making the choice independent
     * of arrival order.
     */
    public final void setGuid(final String guid, final ContactBunch c) {
        if (this.guid == null) {
            this.guid = new GuidAddress(guid);
        }
        else if (this.guid.address.compareTo(guid) > 0) {
            // The old address is unindexed only when a registry contact is passed.
            if (c != null) {
                ContactManager.INSTANCE.unindexContact(this.guid, c);
            }
            this.guid = new GuidAddress(guid);
        }
        else {
            return;
        }

        if (c != null) {
            ContactManager.INSTANCE.indexAddress(this.guid, c);
        }
        contactPoints = null;

        // Persists only on first linking.
        if (!linked) {
            linked = true;
            save();
        }
    }

    public final GuidAddress getGuid() {
        return guid;
    }



    public final void unlinkNumbers() {
        if (!linked) {
            return;
        }

        for (final PhoneNumber number : numbers) {
            DidCache.INSTANCE.isApp(number);
        }
    }

    @Override
    public final Map<String, Object> toMap() {
        final Map<String, Object> myMap;
        if (!linked) {
            myMap = super.toMap();
        }
        else {
            myMap = super.toMap();
            if (myMap != null) {
                myMap.put("lnk", true);
            }
            else {
                final Map<String, Object> temp = new HashMap<String, Object>();
                temp.put("lnk", true);

                return temp;
            }
        }

        return myMap;
    }

    @Override
    public final void fromMap(final Map<String, Object> data) {
        super.fromMap(data);

        // The stored value must be a Boolean or the cast throws.
        if (data.containsKey("lnk")) {
            this.linked = (Boolean)data.get("lnk");
        }
    }

}

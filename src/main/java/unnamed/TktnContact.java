/*
 * A contact whose only contact point is an optional GUID address, with equality and hashing based
 * on that address alone.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact identified by a single GUID contact point.
 */
public class TktnContact extends Contact {

    private GuidAddress guid;

    public TktnContact(String name, String tktnAccount) {
        setName(name);
        // A null or empty account leaves guid null, so the contact has no contact points and
        // hashes to 0.
        if (!StringUtils.isEmpty(tktnAccount)) {
            this.guid = new GuidAddress(tktnAccount);
        }
        load();
    }

    /**
     * @return the contact points, built on first use and cached
     */
    @Override
    public final List<ContactPoint> getContactPoints() {
        // Built once and cached in the inherited field; a contact without a GUID caches an empty
        // list.
        List<ContactPoint> contactPoints = this.contactPoints;
        if (contactPoints == null) {
            contactPoints = new ArrayList<ContactPoint>();
            if (this.guid != null) {
                contactPoints.add(new ContactPoint(this,
                        this.guid, ContactPointType.GUID));
            }
            this.contactPoints = contactPoints;
        }
        return contactPoints;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (null == another) {
            return false;
        }

        if (!(another instanceof TktnContact)) {
            return false;
        }

        GuidAddress otherGuid = ((TktnContact) another).guid;
        // Equality ignores the name: two contacts with the same account string but different names
        // are equal, and two contacts without a GUID are always equal.
        if (otherGuid == null ? this.guid != null : !otherGuid.equals(this.guid)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal GUIDs give equal hashes, and no GUID gives 0.
        return null == this.guid ? 0 : this.guid.hashCode();
    }

    @Override
    public final String describe() {
        return this.name;
    }

    @SuppressWarnings("boxing")
    @Override
    public String toString() {
        // With no GUID this prints, for example, "<Tktn Contact> Ann: null".
        return String.format("<Tktn Contact> %s: %s", this.getName(), this.guid);
    }
}

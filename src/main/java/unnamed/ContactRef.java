package unnamed;

import java.util.Set;

/**
 * Numbers of one phone contact plus its id; noId means none set.
 */
final class ContactRef {
    public Set<PhoneNumber> addresses = null;
    public long contactId = AddressBookSyncer.noId;
}

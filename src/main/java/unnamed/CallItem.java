/*
 * Marks a list row as a call entry for one contact point.
 */
package unnamed;

final class CallItem extends ContactItem {
    public CallItem(ContactPoint contact) {
        super(contact);
    }
}

/*
 * Base list row holding the contact point that a click acts on.
 */
package unnamed;

class ContactItem {
    protected ContactPoint contact;

    public ContactItem(ContactPoint contact) {
        this.contact = contact;
    }
}

/*
 * Marks a list row as a chat entry for one contact point.
 */
package unnamed;

final class ChatItem extends ContactItem {
    public ChatItem(ContactPoint contact) {
        super(contact);
    }
}

/*
 * Callback for a row click; call rows pass in their conversation.
 */
package unnamed;

public interface ThreadClickListener {
    void onItemClick(Conversation t);
}

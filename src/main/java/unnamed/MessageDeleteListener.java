/*
 * Notified with the chat message that was removed through a row's delete button.
 */
package unnamed;

public interface MessageDeleteListener {
    boolean onMessageDelete(ChatMessage m);

}

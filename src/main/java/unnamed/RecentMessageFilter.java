/*
 * Accepts only conversations that are both chats and hidden; RecentMessagesFragment uses it as its
 * item source.
 */
package unnamed;

final class RecentMessageFilter implements Filter<Conversation> {
    @Override
    public final boolean accept(Conversation cnv) {
        return cnv.isChat() && cnv.isHidden();
    }

    public RecentMessageFilter() {
    }
}

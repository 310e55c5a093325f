/*
 * Handles the chosen contact point after an account pick for chat: it becomes the contact's active
 * point, then the chat screen opens.
 */
package unnamed;

final class ChatContactCallback implements ContactCallback
{
    private RecentDetailsFragment fragment;
    private ContactActions actions;

    ChatContactCallback(final RecentDetailsFragment ourActivity, final ContactActions actions)
    {
        fragment = ourActivity;
        this.actions = actions;
    }

    @Override
    public final void onContact( final ContactPoint contactPoint)
    {
        fragment.contact.setActiveContactPoint(contactPoint);
        actions.openChat();
    }
}

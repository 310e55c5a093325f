package unnamed;

/**
 * Holds the current attachment session and tells an optional fragment when it changes.
 */
final class SessionBinder {
    MessageAttachment session;

    /**
     * Stores the current session and notifies the fragment, if any.
     */
    public final void bindSession(MessageAttachment session, MessageFragment messageFragment) {
        this.session = session;
        if (messageFragment != null) messageFragment.onSessionChanged();
    }

}

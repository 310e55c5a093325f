package unnamed;

/**
 * Refreshes the badge on registration changes, but only for new accounts.
 */
final class RegistrationListener implements BunchListener
{
    final ContactViewHolder owner;

    RegistrationListener(ContactViewHolder owner) { this.owner = owner; }

    @Override
    public void onEvent(String action, ConnectionEvent e)
    {
        if (AppSettings.instance.isNewAccount())
            UiThreads.runOnUi(new RefreshRunnable(this), true);
    }
}

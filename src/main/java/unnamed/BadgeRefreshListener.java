/*
 * Posts a badge refresh for its ContactViewHolder onto the UI thread, but only while
 * isNewTktnAccount is on.
 */
package unnamed;

final class BadgeRefreshListener implements BunchListener
{
    final ContactViewHolder owner;

    BadgeRefreshListener(ContactViewHolder owner) { this.owner = owner; }

    @Override
    public void onEvent(String action, ConnectionEvent e)
    {
        if (AppSettings.instance.isNewTktnAccount())
            UiThreads.runOnUi(new RefreshRunnable(this), true);
    }
}

/*
 * Runs on the UI thread to refresh the badge for the contact the holder has bound when it runs.
 */
package unnamed;

final class RefreshRunnable implements Runnable
{
    private BadgeRefreshListener owner;

    RefreshRunnable(BadgeRefreshListener owner) { this.owner = owner; }

    @Override
    public void run()
    {
        owner.owner.updateBadge(owner.owner.getContact());
    }
}

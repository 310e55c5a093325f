/*
 * Rebuilds the details screen's call list whenever the call history sends an event, whatever the
 * subkey.
 */
package unnamed;

final class CountChangeListener implements BunchListener<CallHistory>
{
    private RecentDetailsFragment fragment;

    CountChangeListener(final RecentDetailsFragment detailsFragment)
    {
        this.fragment = detailsFragment;
    }

    @Override
    public final void onEvent(final String subkey, final ConnectionEvent object)
    {
        fragment.refreshList();
    }
}

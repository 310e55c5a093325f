/*
 * Handles the all-rosters-loaded event for a recents adapter: it schedules a refresh and stops
 * deferring notifications.
 */
package unnamed;

final class RosterChangeListener implements EventListener2
{
    private RecentsAdapter rosterAdapter;

    RosterChangeListener(final RecentsAdapter ra)
    {
        rosterAdapter = ra;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onNotify(final KeyValueMap data, final String key)
    {
        // Any other key is ignored, though the adapter registers only for this one.
        if (key.equals("allrostersloaded.megaroster"))
        {
            // The refresh is scheduled before deferral is turned off.
            rosterAdapter.scheduleNotify();
            rosterAdapter.setDeferNotifications(false);
        }
    }
}

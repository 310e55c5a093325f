/*
 * Runs when the user confirms "Delete Call Log". First it removes each listed conversation, and
 * the details screen's own event, from the local call history on the calling thread. It then
 * starts a new thread that deletes the same calls on the server.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.Iterator;
import java.util.List;

final class ClearCallsClickListener implements DialogInterface.OnClickListener
{
    private RecentDetailsFragment fragment;
    private List calls;

    ClearCallsClickListener(final RecentDetailsFragment contactListFragment, final List calls)
    {
        this.fragment = contactListFragment;
        this.calls = calls;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        for (final Iterator i = calls.iterator(); i.hasNext();) {
            final Conversation call = (Conversation)i.next();
            CallHistory.INSTANCE.removeItem(call);
        }
        // The listed calls exclude the fragment's own event, so that event is removed separately
        // here.
        CallHistory.INSTANCE.removeItem(fragment.recentEvent);
        new Thread(new DeleteCallsRunnable(calls)).start();
    }
}

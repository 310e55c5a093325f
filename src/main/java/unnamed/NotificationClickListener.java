/*
 * One click handler per notification checkbox; it reads the row's NotificationItem2 from the
 * checkbox tag and toggles that flag on the status.
 */
package unnamed;

import android.view.View;

final class NotificationClickListener implements View.OnClickListener {
    private AccountStatusAdapter adapter;

    NotificationClickListener(final AccountStatusAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View cb) {
        adapter.status.toggleFlag((NotificationItem2) cb.getTag());
    }
}

/*
 * Click handler for a presence checkbox; it keeps the row view given at creation and applies the
 * PresenceMode read from that view's tag through AccountStatus.changePresence.
 */
package unnamed;

import android.view.View;

import com.elderix.intandroid.ui.settings.AccountStatus;

final class StatusItemClickListener implements View.OnClickListener {
    private AccountStatusAdapter adapter;
    private View v;

    StatusItemClickListener(final AccountStatusAdapter adapter, final View v) {
        this.adapter = adapter;
        this.v = v;
    }

    @Override
    public final void onClick(final View cb) {
        AccountStatus.changePresence(adapter.status, (PresenceMode) v.getTag());
    }
}

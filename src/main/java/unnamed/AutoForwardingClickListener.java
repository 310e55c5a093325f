/*
 * Click handler for the auto-forwarding checkbox; it passes the adapter's status and the clicked
 * view, cast to CheckBox, to AccountStatus.toggleDynamicForwarding.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.elderix.intandroid.ui.settings.AccountStatus;

final class AutoForwardingClickListener implements View.OnClickListener {
    private AccountStatusAdapter adapter;

    AutoForwardingClickListener(final AccountStatusAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View cb) {
        AccountStatus.toggleDynamicForwarding(adapter.status, (CheckBox) cb);
    }
}

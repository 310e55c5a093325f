/*
 * Click handler tied to one forwarding row; it passes that row's forwardType and the adapter's
 * status to AccountStatus.toggleForwardingOption.
 */
package unnamed;

import android.view.View;

import com.elderix.intandroid.ui.settings.AccountStatus;

final class ForwardingClickListener implements View.OnClickListener {
    private AccountStatusAdapter adapter;
    private ForwardingItem item;

    ForwardingClickListener(AccountStatusAdapter adapter, ForwardingItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        AccountStatus.toggleForwardingOption(adapter.status, item.forwardType);
    }
}

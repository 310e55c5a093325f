/*
 * Click handler for the SMS-check checkbox; each click calls toggleEnabled on the adapter's status
 * and ignores the clicked view.
 */
package unnamed;

import android.view.View;

final class SmsCheckClickListener implements View.OnClickListener {
    private AccountStatusAdapter adapter;

    SmsCheckClickListener(final AccountStatusAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View v) {
        adapter.status.toggleEnabled();
    }
}

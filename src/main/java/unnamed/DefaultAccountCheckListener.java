/*
 * Reacts to the default-account checkbox changing state: checking stores this adapter's account
 * key as the default world in AppSettings, and unchecking clears it to null. It runs on setChecked
 * calls made while binding as well as on taps.
 */
package unnamed;

import android.widget.CompoundButton;

import com.elderix.intandroid.ui.settings.AccountStatus;

final class DefaultAccountCheckListener implements CompoundButton.OnCheckedChangeListener {
    private AccountStatusAdapter adapter;

    DefaultAccountCheckListener(final AccountStatusAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton cb, final boolean isChecked) {
        if (isChecked)
            AppSettings.instance.setDefaultWorld(AccountStatus.getAccount(adapter.status).getKey());
        else
            AppSettings.instance.setDefaultWorld((String) null);
    }
}

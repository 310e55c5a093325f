/*
 * Builds the connection settings list and applies changes made in it. The list always has a toggle
 * row, and it gets a blacklist row and a keep-alive delay row only when isNewTktnAccount is false.
 * Row taps are handled only for the blacklist row, which opens either the purchase screen or
 * SSIDBlacklist depending on premium state. Widget changes arrive through public hooks that take
 * the widget and pick the setting from its numeric tag: tag 1 is wifi-only and tag 2 is the delay.
 * Each change is saved to the shared AppSettings first and then passed to the XMPP service's
 * universe.
 */
package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BlacklistItem;
import unnamed.ConnectionAdapter;
import unnamed.DelayItem;
import unnamed.DialogBuilders;
import unnamed.ActivityThemer;
import unnamed.PremiumState;
import unnamed.StartMode;
import unnamed.ToggleItem;
import unnamed.UiThreads;

public class ConnectionSettings extends SettingsBase implements AdapterView.OnItemClickListener {

    /**
     * Shared settings singleton; every handler here reads and writes through it.
     */
    final AppSettings prefs = AppSettings.instance;
    private final List<Object> items = new ArrayList<Object>();
    ConnectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.connection_settings_title);

        items.clear();
        items.add(new ToggleItem());
        // The blacklist and delay rows appear only when isNewTktnAccount is false, so for such
        // accounts the list holds just the toggle row.
        if (!AppSettings.instance.isNewTktnAccount()) {
            items.add(new BlacklistItem());
            items.add(new DelayItem());
        }

        adapter = new ConnectionAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object value = getListAdapter().getItem(position);
        // The exact class is compared, so a subclass would not match; taps on the toggle or delay
        // rows do nothing here.
        if (value.getClass() == BlacklistItem.class) {
            // Without active premium, a tap on the blacklist row opens the purchase screen in Fnct
            // mode instead of the blacklist itself.
            if (!PremiumState.instance.isPremiumActive())
                startActivity(AppUtils.createIapIntent(this, StartMode.Fnct));
            else
                startActivity(new Intent(this, SSIDBlacklist.class));
        }
    }

    //================================================================================
    // Toggles
    //================================================================================

    public final void onToggleClick(CheckBox checkBox) {
        // The tag is read through Number, so any boxed numeric type works. Tags other than 1 fall
        // through with no effect.
        switch (((Number) checkBox.getTag()).intValue()) {
            case 1:
                // Turning wifi-only off applies at once; turning it on needs confirmation first.
                // Either change re-checks the network against the new rule, dropping or restarting
                // the connection.
                if (prefs.isWifiOnly()) {
                    prefs.setWifiOnly(false);
                    ElderixApplication.getXmppService().getUniverse().setConnectivity(true);
                } else {
                    AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.wifi_only_explanation);

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling leaves wifi-only off. Refreshing the adapter redraws the
                            // rows so the checkbox matches the stored setting again.
                            adapter.notifyDataSetChanged(); // revert checkbox
                        }
                    });

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The setting is only enabled after the user confirms.
                            prefs.setWifiOnly(true);
                            ElderixApplication.getXmppService().getUniverse().setConnectivity(true);
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
                break;
        }
    }

    public final void onDelayChanged(SeekBar seekBar) {
        final int tag = ((Number) seekBar.getTag()).intValue();
        final int progress = seekBar.getProgress();

        switch (tag) {
            case 2: // delay
                // The seek bar starts at 60 seconds, so progress 0 gives 60 s and progress 240
                // gives 300 s. The value is saved to settings before the service is told.
                final int delay = progress + 60;
                prefs.setKeepAliveSeconds(delay);
                // The service update runs through UiThreads' background executor rather than in
                // this callback; delay is final so the Runnable can capture it.
                UiThreads.instance.executeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ElderixApplication.getXmppService().getUniverse().setKeepAlive(delay);
                    }
                });
                break;
        }
    }

    /**
     * Static so a row can format its label without a settings instance. It must use the same
     * 60-second offset as onDelayChanged.
     */
    public static void updateDelayLabel(SeekBar seekBar, TextView label) {
        int tag = ((Number) seekBar.getTag()).intValue();
        int progress = seekBar.getProgress();

        switch (tag) {
            case 2: // delay
                // For example, progress 30 shows 90 seconds, formatted as minutes and seconds.
                label.setText(ActivityThemer.formatMinutesSeconds(progress + 60));
                break;
        }
    }
}

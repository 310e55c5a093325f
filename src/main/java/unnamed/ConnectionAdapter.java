package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.ConnectionSettings;

import java.util.List;

/**
 * Adapter for the connection settings list: the wifi-only checkbox (tag 1), the blacklist entry
 * and the keep-alive slider (tag 2, 60 to 600 seconds).
 */
public final class ConnectionAdapter extends TypedListAdapter {

    private final ConnectionSettings settings;

    public ConnectionAdapter(ConnectionSettings settings, List<Object> items) {
        super(settings, items);
        this.settings = settings;
    }

    @Override
    protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final Class<?> classOfItem = item.getClass();
        if (classOfItem == ToggleItem.class) {
            if (row == null) {
                row = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) row.findViewById(R.id.label)).setText(R.string.wifi_only);
                row.findViewById(R.id.checkbox).setTag(1);
                row.findViewById(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.onToggleClick((CheckBox) v);
                    }
                });
            }
            ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(AppSettings.instance.isWifiOnly());
        } else if (classOfItem == BlacklistItem.class) {
            if (row == null) {
                row = inflater.inflate(R.layout.list_value_item, parent, false);
                ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) row.findViewById(R.id.label)).setText(R.string.blacklist_title);
                row.findViewById(R.id.value).setVisibility(View.GONE);
            }
        } else if (classOfItem == DelayItem.class) {
            if (row == null) {
                row = inflater.inflate(R.layout.seekbar_item, parent, false);
                ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) row.findViewById(R.id.label)).setText(R.string.keep_alive_interval);
                final TextView value = (TextView) row.findViewById(R.id.value);
                final SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
                seekBar.setTag(2);
                seekBar.setMax(540);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ConnectionSettings.updateDelayLabel(seekBar, value);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // The delay is stored once the finger lifts, not on every step.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        settings.onDelayChanged(seekBar);
                    }
                });
            }
            final SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
            seekBar.setProgress(AppSettings.instance.getKeepAliveSeconds() - 60);
            ConnectionSettings.updateDelayLabel(seekBar, (TextView) row.findViewById(R.id.value));
        }
        return row;
    }
}

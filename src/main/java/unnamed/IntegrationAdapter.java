package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.IntegrationSettings;

import java.util.List;

/**
 * Adapter for the integration settings list: each Short item is a checkbox row whose tag the
 * activity's onIntegrationToggle reads.
 */
public final class IntegrationAdapter extends TypedListAdapter {

    private final IntegrationSettings settings;

    public IntegrationAdapter(IntegrationSettings settings, List<Object> items) {
        super(settings, items);
        this.settings = settings;
    }

    @Override
    protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
        View row = null;
        if (item.getClass() == Short.class) {
            row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                row.findViewById(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntegrationSettings.onIntegrationToggle(settings, (CheckBox) v);
                    }
                });
            }
            final AppSettings prefs = AppSettings.instance;
            final TextView label = (TextView) row.findViewById(R.id.label);
            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
            checkBox.setTag(item);
            switch ((Short) item) {
                case 1:
                    label.setText(R.string.dial_intercept);
                    checkBox.setChecked(prefs.isDialInterceptEnabled());
                    break;
                case 2:
                    label.setText(R.string.call_intercept);
                    checkBox.setChecked(prefs.isCallInterceptEnabled());
                    break;
                case 3:
                    label.setText(R.string.sms_intercept);
                    checkBox.setChecked(prefs.isSmsInterceptEnabled());
                    break;
                case 4:
                    label.setText(R.string.native_call_log);
                    checkBox.setChecked(prefs.isNativeCallLog());
                    break;
            }
        }
        return row;
    }
}

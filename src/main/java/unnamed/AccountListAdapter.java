package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.List;

/**
 * Adapter for the main settings list: AccountRow items are account rows, Integer items are
 * setting entries, both bound by MainSettings.
 */
public final class AccountListAdapter extends TypedListAdapter {

    public AccountListAdapter(MainSettings settings, List<Object> items) {
        super(settings, items);
    }

    @Override
    protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.list_value_item, parent, false);
            ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
            ((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
        }
        if (item.getClass() == AccountRow.class) {
            // New accounts show the number; old accounts show each account with its presence.
            if (AppSettings.instance.isNewTktnAccount()) {
                return MainSettings.bindAccountRow(item, row);
            }
            return MainSettings.bindAccountStatusRow(item, row);
        }
        return MainSettings.bindSettingRow(item, row);
    }
}

/*
 * Lists the phone-integration switches under three headers: call intents, SMS intents and call
 * log. The toggle rows are identified by Short keys 1 to 4, which map to dial intercept, call
 * intercept, SMS intercept and the native call log. The static onIntegrationToggle takes the
 * activity and a checkbox whose tag is one of those keys. It flips the matching stored setting.
 */
package com.elderix.intandroid.ui.settings;

import android.os.Bundle;
import android.widget.CheckBox;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.IntegrationAdapter;
import unnamed.ListItem;

public class IntegrationSettings extends SettingsBase {

    private AppSettings prefs = AppSettings.instance;
    private final List<Object> items = new ArrayList<Object>();
    private IntegrationAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.integration_settings);

        items.clear();
        items.add(new ListItem(getString(R.string.call_intents)));
        // Keys are boxed as Short, the same type onIntegrationToggle casts a checkbox tag to.
        items.add((short) 1);
        items.add((short) 2);
        items.add(new ListItem(getString(R.string.sms_intents)));
        items.add((short) 3);
        items.add(new ListItem(getString(R.string.call_log)));
        items.add((short) 4);

        adapter = new IntegrationAdapter(this, items);
        setListAdapter(adapter);
    }

    // ================================================================================
    // Toggles
    // ================================================================================

    public static void onIntegrationToggle(IntegrationSettings activity, CheckBox checkBox) {
        // The cast is to Short, not Number, so a tag of any other boxed type fails here.
        final short tag = (Short) checkBox.getTag();
        switch (tag) {
            case 1:
                // The stored value is inverted rather than copied from checkBox.isChecked().
                // Stored state and checkbox only agree if each tap reaches this method exactly
                // once.
                activity.prefs.setDialIntercept(!activity.prefs.isDialInterceptEnabled());
                break;
            case 2:
                activity.prefs.setCallIntercept(!activity.prefs.isCallInterceptEnabled());
                break;
            case 3:
                activity.prefs.setSmsIntercept(!activity.prefs.isSmsInterceptEnabled());
                break;
            case 4:
                activity.prefs.setNativeCallLog(!activity.prefs.isNativeCallLog());
                break;
        }
    }
}

/*
 * Shows Google Voice settings as a list of typed row objects: a home-country row, a home-area-code
 * row and, for premium users with more than one Google account, a "Default Account" header, one
 * row per account and a final row built with a null account. Clicks are routed on the row's exact
 * class. The country row opens GVCountrySelector, and the area-code row opens a phone-input dialog
 * whose result returns through AreaCodeResultHandler to setHomeAreaCode. onResume refreshes the
 * list so values changed on other screens appear on return.
 */
package com.elderix.intandroid.ui.settings.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ui.settings.SettingsBase;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountSession;
import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.GoogleVoiceAdapter;
import unnamed.GvAccountItem;
import unnamed.GvHomeAreaCodeItem;
import unnamed.GvHomeCountryItem;
import unnamed.ListItem;
import unnamed.PremiumState;
import unnamed.ResultHandler;

public class GoogleVoiceSettings extends SettingsBase implements AdapterView.OnItemClickListener {
    private GoogleVoiceAdapter adapter;
    private final List<Object> items = new ArrayList<Object>();

    /**
     * Refreshes another screen's list from outside; ui must have passed onCreate, because adapter
     * is null before then.
     */
    public static void notifyAdapter(GoogleVoiceSettings ui) {
        ui.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items.clear();

        setTitle(R.string.google_voice_settings_title);

        items.add(new GvHomeCountryItem((byte) 0));
        items.add(new GvHomeAreaCodeItem((byte) 0));
        // Account rows need both checks to pass: isPremium and hasMultipleGoogleWorlds.
        if (PremiumState.instance.isPremium() && ElderixApplication.getXmppService().hasMultipleGoogleWorlds()) {
            final List<AccountSession> accounts = ElderixApplication.getXmppService().getGoogleWorlds();
            items.add(new ListItem("Default Account"));
            for (final AccountSession account : accounts)
                items.add(new GvAccountItem(account));

            // A trailing account row with a null account, added after every real account.
            items.add(new GvAccountItem(null));
        }

        adapter = new GoogleVoiceAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> av, final View v, final int position, final long id) {
        // Compares exact classes rather than using instanceof, so the header ListItem and
        // GvAccountItem rows fall through and nothing happens here.
        final Class<?> type = getListAdapter().getItem(position).getClass();
        if (type == GvHomeCountryItem.class) {
            startActivity(new Intent(this, GVCountrySelector.class));
        } else if (type == GvHomeAreaCodeItem.class) {
            // The dialog helper hands back its text field through this array.
            final EditText[] edits = {null};
            // The dialog is prefilled with the stored area code; edits[0] is read after this call
            // returns and before show, so the input type and filter are in place when the dialog
            // appears.
            final AlertDialog.Builder builder = DialogBuilders.createInputDialogWithFields(this, R.string.home_area_code, AppSettings.instance.getAreaCode(), edits,
                    new AreaCodeResultHandler(this)).setMessage(R.string.home_area_code_explanation);
            final EditText edit = edits[0];
            edit.setInputType(InputType.TYPE_CLASS_PHONE);
            // TYPE_CLASS_PHONE brings up a phone keypad, and LengthFilter(3) limits the typed text
            // to three characters.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            builder.show();
        }
    }

    /**
     * Saves the value and redraws at once, so the area-code row updates without waiting for
     * onResume.
     */
    final void setHomeAreaCode(String areaCode) {
        AppSettings.instance.setAreaCode(areaCode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the activity so the dialog's callback can reach it; accept casts its argument to
     * String, so any other type throws ClassCastException.
     */
    public static final class AreaCodeResultHandler implements ResultHandler {
        private GoogleVoiceSettings settings;

        AreaCodeResultHandler(GoogleVoiceSettings ui) {
            settings = ui;
        }

        @Override
        public final void accept(Object obj) {
            String value = (String) obj;
            settings.setHomeAreaCode(value);
        }
    }
}

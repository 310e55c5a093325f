/*
 * Builds the miscellaneous settings list from a header and Short-tagged rows, and handles clicks
 * on those rows. Row -4 opens AppLock with the lock_settings extra and closes this screen. Row -5
 * exists only while a PIN lock is on; it opens a single-choice dialog that saves the PIN delay in
 * AppSettings.instance and redraws the list.
 */
package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.ListItem;
import unnamed.MiscellaneousSettingsAdapter;

public class MiscellaneousSettings extends SettingsBase implements AdapterView.OnItemClickListener {

    private final List<Object> items = new ArrayList<Object>();

    private MiscellaneousSettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.miscellaneous_settings);

        items.clear();
        // This is a ListItem header, so onItemClick ignores it because it is not a Short.
        items.add(new ListItem(getString(R.string.pin_lock)));
        // The short cast makes the boxed value a Short, which onItemClick needs before it acts.
        items.add((short) -4);
        // The delay row is added only while isPinLocked is true. The list is built only in
        // onCreate, so it reflects the lock state at the moment the screen opened.
        if (AppSettings.instance.isPinLocked())
            items.add((short) -5);

        adapter = new MiscellaneousSettingsAdapter(this, items);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = getListAdapter().getItem(position);
        if (item.getClass() == Short.class) {
            switch ((Short) item) {
                case -4: {
                    Intent i = new Intent(this, AppLock.class);
                    i.putExtra("lock_settings", true);
                    startActivity(i);
                    // finish() removes this screen, so leaving AppLock does not return to it.
                    finish();
                }
                break;

                case -5:
                    switch ((Short) item) {
                        case -5:
                        {
                            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
                            builder.setTitle(R.string.ask_for_pin);

                            // The stored value is used as the checked index, so it must be 0 to 4
                            // to match the five choices. The tapped index is saved as is, so
                            // picking five_min stores 2.
                            int currentChoice = AppSettings.instance.getPinDuration();
                            CharSequence[] choices = new CharSequence[] {
                                    getString(R.string.immediately), getString(R.string.one_min),
                                    getString(R.string.five_min), getString(R.string.fifteen_min), getString(R.string.one_hour)
                            };
                            builder.setSingleChoiceItems(choices, currentChoice, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppSettings.instance.setPinDuration(which);
                                    dialog.dismiss();
                                    // Redraws the rows so the delay row shows the new choice.
                                    getListView().invalidateViews();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        break;
                    }
            }
        }
    }

}

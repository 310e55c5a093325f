/*
 * Shows the texting settings list and edits its values in AppSettings.instance. onCreate fills a
 * mixed list of Integer and Short items that MessagingSettingsAdapter renders. onItemClick opens a
 * dialog only for Short items, and each dialog writes its choice back and redraws the list.
 * toggleSetting flips one boolean setting chosen by a CompoundButton's Integer tag, and its tags 1
 * and -4 are also values added to the list here.
 */
package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.MessagingSettingsAdapter;
import unnamed.ResultHandler;

public class MessagingSettings extends SettingsBase implements AdapterView.OnItemClickListener {

	/**
	 * The element's class decides behaviour as well as its value: Integer 1 and -4 sit beside
	 * Short -3, so onItemClick compares classes before switching on the number.
	 */
	private final List<Object> items = new ArrayList<Object>();
    MessagingSettingsAdapter adapter;

    /**
     * Public entry to layoutLabelRes for callers outside this class; the mapping lives in that
     * method.
     */
    public static int resolveLayoutLabel(int layout) {
        return layoutLabelRes(layout);
    }

    public static void toggleSetting(CompoundButton button) {

		AppSettings settings = AppSettings.instance;

		// The tag must be a non-null Integer, because unboxing a null tag or casting another type
		// throws. Tags other than 1, -4 and -5 change nothing.
		switch ((Integer) button.getTag()) {
            case 1:
                settings.setLolEnabled(! settings.isLolEnabled());
                break;
            case -4:
                settings.setSmsAttachments(! settings.isSmsAttachments());
                break;
            case -5:
                settings.setSmsDownloadWifi(! settings.isSmsDownloadWifi());
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.texting_settings);

		// Cleared first so the list holds only the rows added below.
		items.clear();
		// Row 1 is left out when isNewTktnAccount returns true.
		if (!AppSettings.instance.isNewTktnAccount())
			items.add((Integer) 1);
		// The explicit Short box matters, because onItemClick opens dialogs only for Short items,
		// and -3 opens the signature editor.
		items.add((Short) (short) -3);
		// This value is autoboxed to Integer, so onItemClick's Short check skips this row and
		// clicking it does nothing in that method.
		items.add(-4);

		adapter = new MessagingSettingsAdapter(this, items);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getListAdapter().getItem(position);
		// Short is final, so the class comparison matches exactly what instanceof would.
		if (item.getClass() == Short.class) {
			switch ((Short) item) {
			case -2:
                {
                    AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this);
                    builder.setTitle(R.string.physical_kbd_layout_title);

                    // Each choice is the 'switch to' prefix plus the label for codes 0, 1 and 4.
                    // The dialog index 0 to 2 is mapped back to those codes below, so picking
                    // index 2 stores 4.
                    CharSequence[] choices = new CharSequence[] {
                            getString(R.string.physical_kbd_switch_to) + " " + getString(layoutLabelRes(0)),
                            getString(R.string.physical_kbd_switch_to) + " " + getString(layoutLabelRes(1)),
                            getString(R.string.physical_kbd_switch_to) + " " + getString(layoutLabelRes(4))
                    };
                    builder.setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0)
                                AppSettings.instance.setPhoneKeyboardRingtone(0);
                            else if (which == 1)
                                AppSettings.instance.setPhoneKeyboardRingtone(1);
                            else // 2
                                AppSettings.instance.setPhoneKeyboardRingtone(4);
                            // Makes the adapter rebind its rows so the new value shows before the
                            // dialog closes.
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
				break;
			case -3:
				// The input is prefilled with the current signature. The handler stores whatever
				// string comes back, and invalidateViews redraws the visible rows.
				DialogBuilders.createInputDialog(this, R.string.sms_signature, AppSettings.instance.getSmsSignature(), new ResultHandler<String>() {
					@Override
					public void accept(String value) {
						AppSettings.instance.setSmsSignature(value);
						getListView().invalidateViews();
					}
				}).show();

				break;
			}
		}

	}

    /**
     * Maps 0 to the landscape label, 1 to the portrait label and every other value, such as 4, to
     * the sensor label.
     */
    private static int layoutLabelRes(int orientation) {
        return orientation == 0 ? R.string.physical_kbd_switch_to_landscape :
                orientation == 1 ? R.string.physical_kbd_switch_to_portrait:
                R.string.physical_kbd_switch_to_sensor;
    }
}

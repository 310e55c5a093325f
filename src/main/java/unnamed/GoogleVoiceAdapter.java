/*
 * Builds each row of the Google Voice settings screen, choosing the layout by the item's runtime
 * class. An account item gives a checkbox row that stores or clears the default world key in
 * AppSettings. A home country item and a home area code item each give a label and value row
 * filled from AppSettings. A recycled row is reused when one is passed in, and fonts are set only
 * when a row is first inflated. An item of any other class gives a null row, so the caller must
 * only supply these three kinds.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.gv.GoogleVoiceSettings;

import java.util.List;

public final class GoogleVoiceAdapter extends TypedListAdapter {

	final GoogleVoiceSettings settings;

	public GoogleVoiceAdapter(GoogleVoiceSettings settings, List<Object> items) {



		super(settings, items);

		this.settings = settings;
	}

	@Override
	protected final View getItemView(Object itemsForThisSection, final int section, View optConvertView, ViewGroup parent) {

		View row = null;
		// Read once here so the country and area code branches use the same settings object.
		AppSettings instance = AppSettings.instance;


		// The branches compare exact classes with ==, so a subclass of an item type would fall
		// through to the null case.
		Class<? extends Object> classOfItem = itemsForThisSection.getClass();
		

		if (classOfItem == GvAccountItem.class) {

			row = optConvertView;
			if (optConvertView == null) {
		
				row = this.inflater.inflate(R.layout.status_list_item, parent, false);		
				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
		
			}
			
			final GvAccountItem item = (GvAccountItem) itemsForThisSection;
				
			CheckBox box = ((CheckBox) row.findViewById(R.id.checkbox));
			TextView txview = ((TextView) row.findViewById(R.id.label));
	
			// The old listener is removed before setChecked so that restoring a recycled row's
			// state does not fire the previous row's listener and overwrite the stored default.
			box.setOnCheckedChangeListener(null);
			box.setChecked(item.isSelected());
	
			box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	
					
						
					// Checking an account row stores its login key as the default. Unchecking any
					// row clears the default, and so does checking the always-ask row, whose
					// account is null.
					if (isChecked && item.account != null) {
						
						AppSettings.instance.setDefaultWorld(item.account.login.getKey());
						
					} else {
					
						AppSettings.instance.setDefaultWorld((String) null);
					}						
					
					// The other rows then redraw and call isSelected against the new key, so their
					// checkboxes drop their old checked state.
					GoogleVoiceSettings.notifyAdapter(settings);
				}

			});
			
			txview.setText(item.getDisplayName());
			
		} else if (classOfItem == GvHomeCountryItem.class) {

			row = optConvertView;
			if (optConvertView == null) {

				LayoutInflater viewCreator = this.inflater;
				row = viewCreator.inflate(R.layout.list_value_item, parent, false);

				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));

			}

			TextView label = ((TextView) row.findViewById(R.id.label));
			TextView value = ((TextView) row.findViewById(R.id.value));
			label.setText("Home Country");
			
			String countryIso = instance.getCountry();
			
			// Builds the value text. For country "US" and code "1" it reads "US (1)". With no code
			// it reads "US " with a trailing space. With only code "1" it reads "(1)", and with
			// neither it is empty.
			String country = StringUtils.isEmpty(countryIso) ? "" : countryIso + " ";
			
			String countryCode = instance.getCountryCode();
			String displayName = StringUtils.isEmpty(countryCode) ? country  : (country + "(" + countryCode + ")");
			
			value.setText(displayName);
			
		} else if (classOfItem == GvHomeAreaCodeItem.class) {

			row = optConvertView;
			if (optConvertView == null) {
     
				LayoutInflater viewCreator = this.inflater;
				row = viewCreator.inflate(R.layout.list_value_item, parent,  false);

				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));

			}

			((TextView) row.findViewById(R.id.label)).setText("Home Area Code");
			
			TextView value = ((TextView) row.findViewById(R.id.value));
				
			String areaCode = instance.getAreaCode();
			
			// An empty area code is shown as the word none rather than a blank value.
			value.setText(StringUtils.isEmpty(areaCode) ? "none" : areaCode );
		} else {

			// Any other item class gets no view.
			row = null;
		}


		return row;

	}
	
	
	
}

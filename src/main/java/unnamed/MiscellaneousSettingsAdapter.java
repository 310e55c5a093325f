/*
 * Builds the miscellaneous settings list, where each Short item becomes a label and value row for
 * a PIN setting read from AppSettings. Only Short items get a view; any other item gives a null
 * row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.MiscellaneousSettings;

import java.util.List;

public final class MiscellaneousSettingsAdapter extends TypedListAdapter {

	public MiscellaneousSettingsAdapter(MiscellaneousSettings context, 
            List<Object> items) {

        super(context, items);
         
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final View getItemView(Object itemsForThisSection, int section, View optConvertView, ViewGroup parent) {

		View row = null;

		Class<? extends Object> classOfItem = itemsForThisSection.getClass();
        
        if (classOfItem == Short.class) {

			row = optConvertView;

			// Fonts are set only at inflation; a recycled row already carries them.
			if (optConvertView == null) {
                
				LayoutInflater viewCreator = this.inflater;
				row = viewCreator.inflate(R.layout.list_value_item, parent, false);

				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));

			}
			
			// The row's tag holds the Short item, so the setting number stays with the row.
			row.setTag(itemsForThisSection);
			
			TextView txview = ((TextView) row.findViewById(R.id.label));
			TextView val = ((TextView) row.findViewById(R.id.value));
			txview.setVisibility(View.VISIBLE);
			val.setVisibility(View.VISIBLE);
			
			row.setEnabled(true);
			
			// -4 shows whether the PIN lock is on or off, and -5 shows the PIN delay. Other values
			// keep whatever the recycled row showed.
			switch((Short)itemsForThisSection){
				case -4 : {
					txview.setText(R.string.pin_code_lock);
					
					if (AppSettings.instance.isPinLocked()) {
					    val.setText(R.string.on);
					}
					else {
					    val.setText(R.string.off);
					}
				}
				break;
				
                case -5 : {
                    txview.setText(R.string.ask_for_pin);
					
                    // Maps 0 to immediately, 1 to one_min, 2 to five_min, 3 to fifteen_min and 4
                    // to one_hour. Any other duration leaves the value text as it was.
                    switch(AppSettings.instance.getPinDuration()) {
                        case 0 : {
                          val.setText(R.string.immediately);
                          }
                          break;
                            
                        case 1 : {
                          val.setText(R.string.one_min);
                          }
                          break;
                            
                        case 2 : {
                          val.setText(R.string.five_min);
                          }
                          break;
                            
                        case 3 : {
                          val.setText(R.string.fifteen_min);
                          }
                          break;
                            
                        case 4 : {
                          val.setText(R.string.one_hour);
                          }
                          break;
                    }
                    }    
                    break; 
				}	
            
            
			} 
			
			return row;
		}
	
}

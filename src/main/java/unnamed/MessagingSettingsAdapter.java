/*
 * Builds the messaging settings rows, choosing the layout by the item's boxed type. An Integer
 * item becomes a checkbox row and a Short item becomes a label and value row. The number then
 * selects the text and the current state, both read from AppSettings. Checkbox clicks go to
 * MessagingSettings.toggleSetting with the clicked box. Items of any other class return a null
 * row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.MessagingSettings;

import java.util.List;

  public final class MessagingSettingsAdapter extends TypedListAdapter {
   final MessagingSettings settings ;

       public MessagingSettingsAdapter(MessagingSettings settings, List<Object> items) {

        super(settings, items);
    
   this.settings = settings;      
}
   
		@Override
		protected final View getItemView(Object itemsForThisSection, final int position, View optConvertView, ViewGroup parent) {

			View row = null;
			AppSettings instance = AppSettings.instance;
			
       
			Class<? extends Object> classOfItem = itemsForThisSection.getClass();
			
            if (classOfItem == Integer.class) {
                row = optConvertView;

                // The click listener is attached only at inflation. It captures no item, so a
                // recycled row stays correct as long as the tag below is refreshed on every bind.
                if (optConvertView == null) {

                    LayoutInflater viewCreator = this.inflater;                   
                    row = viewCreator.inflate(R.layout.status_list_item, 
                            parent, false);                
                    ((TextView)row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));                  
                    ((CheckBox)row.findViewById(R.id.checkbox)).setOnClickListener(new OnClickListener() {
     					
     					@Override
     					public void onClick(View v) {
     						MessagingSettings.toggleSetting(((CheckBox) v));

     					}
     				});

                }     
                
               
       			
                CheckBox cbview = ((CheckBox)row.findViewById(R.id.checkbox));
                // The box's tag holds the boxed Integer so the toggle handler can tell which
                // setting the clicked box stands for.
                cbview.setTag(itemsForThisSection);
                cbview.setEnabled(true);
				TextView txview = ((TextView)row.findViewById(R.id.label));
				txview.setVisibility(View.VISIBLE);
				txview.setEnabled(true);
				
                // Only -4, 1 and -5 are handled. Any other Integer leaves the text and checked
                // state the recycled row already had.
                switch((Integer)itemsForThisSection){
                case -4: {
					txview.setText(R.string.save_to_camera_roll);
					cbview.setChecked(instance.isSmsAttachments());
					}
					break;
					
                case 1: {
					txview.setText("Convert ;), etc. to emoticons");
					cbview.setChecked(instance.isLolEnabled());
					}
					break;
                case -5: {
		           txview.setText(R.string.sms_file_dwnld_options);
				   cbview.setChecked(instance.isSmsDownloadWifi());
				}
				break;
				    	
                } 
				
                
			} else if (classOfItem == Short.class) {

				// A value row gets no listener here; only its tag, text and visibility are set on
				// each bind.
				row = optConvertView;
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
				
                // -2 shows the label that resolveLayoutLabel gives for the phone keyboard setting,
                // and -3 shows the SMS signature. Other values keep the recycled row's text.
                switch((Short)itemsForThisSection){
					case -2: {
						txview.setText(R.string.physical_kbd_switch_to);
						val.setText(MessagingSettings.resolveLayoutLabel(AppSettings.instance.getPhoneKeyboardRingtone()));
					}
					break;
					
					case -3 : {
						txview.setText(R.string.sms_signature);
						val.setText(AppSettings.instance.getSmsSignature());
					}
					break;
				}	
             
			} 
			
			return row;
		}
	 
	 

}

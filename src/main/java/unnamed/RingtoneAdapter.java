/*
 * Builds ringtone choices as radio buttons and handles selection. Binding a checked entry records
 * that entry and its button as the screen's current selection. Checking an entry selects it at
 * once, or first downloads its file behind a modal progress dialog when the file is missing. The
 * success callback selects the ringtone, and the failure callback unchecks the button. Both
 * callbacks do nothing once the screen has finished, and items that are not RingtoneEntry return
 * null.
 */
package unnamed;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.RingtoneSettings;

import java.util.List;

public final class RingtoneAdapter extends TypedListAdapter {
	
	final RingtoneSettings settings;
	
    public  RingtoneAdapter (
            RingtoneSettings settings,
            List<Object> items) {

        super(settings, items);
        this.settings = settings;
    }

    @Override
    protected final View getItemView(Object itemsForThisSection, final int section, View optConvertView, ViewGroup parent) {

        LayoutInflater viewCreator;
        View row = null;
        Class<? extends Object> classOfItem = itemsForThisSection.getClass();
        if (classOfItem == RingtoneEntry.class) {

            final RingtoneEntry option = (RingtoneEntry) itemsForThisSection;
            
            row = optConvertView;
            // Radio rows set no font, so only the text and checked state need rebinding.
            if (optConvertView == null) {
                
                viewCreator = this.inflater;
                row = viewCreator.inflate(R.layout.radio_list_item,parent, false);
            }
            final RadioButton button= (RadioButton)row.findViewById(R.id.radio);
            button.setText(option.label);         
            // The listener is removed before setChecked so that binding a recycled row does not
            // fire the old entry's listener and start a selection or download.
            button.setOnCheckedChangeListener(null);
            button.setChecked(option.checked);
            
            // This runs on every bind, so scrolling a checked entry back into view records its
            // current button as the selected one again.
            if (option.checked) {
                
                RingtoneSettings.setSelected(settings, option);
                RingtoneSettings.setSelectedButton(settings, button);
            }
            
            button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                
				@Override
                public void onCheckedChanged(CompoundButton checkButton, boolean selected) {
                    
					// Unchecking does nothing; only the newly checked button acts.
					if (selected) {
                        
                        // CallContext.releaseRingtone runs before any selection or download
                        // begins.
                        CallContext.releaseRingtone();
                                                
                        if (Ringtones.INSTANCE.isMissingFile(option.uri)) {
	
                            // The label shows the download state until one of the callbacks
                            // restores it.
                            button.setText(option.label + " Downloading");
                            // The dialog is built from the adapter's context and stored on the
                            // screen, so both callbacks can fetch and dismiss it later.
                            RingtoneSettings.setProgressDialog(settings, new ProgressDialog(context));
                            RingtoneSettings.getProgressDialog(settings).setMessage("Downloading Ringtone...");
                            // The dialog cannot be cancelled, so it stays until a callback
                            // dismisses it.
                            RingtoneSettings.getProgressDialog(settings).setCancelable(false);
                            RingtoneSettings.getProgressDialog(settings).show();
                            
                            Ringtones.INSTANCE.downloadRingtone(settings, option.uri, new Runnable() {
                                
                            	@Override
                                public void run() {
                                    
                            		// Skips all UI work after the screen has finished, so nothing
                            		// of a closed screen is touched.
                            		if (!settings.finished) {
                                        
		                            	// Any exception while dismissing the dialog or selecting
		                            	// the ringtone is ignored, so the callback never throws.
		                            	try {
		                            		if (RingtoneSettings.getProgressDialog(settings) != null) {
		                                		
		                            			RingtoneSettings.getProgressDialog(settings).dismiss();
		                            		}
		                            		// The label is restored before selecting, removing the
		                            		// Downloading suffix.
		                            		button.setText(option.label);
		                                    RingtoneSettings.selectRingtone(settings, option, button);
		                            	}
		                            	catch (Exception e) {
                                      
		                            		 
		                            	}
		                            
                                    }
                                }
                            }, new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    if (!settings.finished) {
                                        
		                            	try {
		                            		if (RingtoneSettings.getProgressDialog(settings) != null) {
		                                		
		                            			RingtoneSettings.getProgressDialog(settings).dismiss();
		                            		}
		                            		button.setText(option.label);
		                                    // A failed download unchecks the button; the listener
		                                    // ignores unchecking, so this does not restart
		                                    // anything.
		                                    button.setChecked(false);
		                            	}
		                            	catch (Exception e) {
		                            			                                 
		                            	}
                                    }
                                }
                                   
                            });
                        }
                        else {
                            
                            // A ringtone whose file is present is selected at once, with no
                            // dialog.
                            RingtoneSettings.selectRingtone(settings, option, button);
                        }
                    }                            
                }
            });
        }
        return row;
    }  
}

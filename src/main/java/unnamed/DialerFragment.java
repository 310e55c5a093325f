/*
 * Phone dialpad screen: five rows of keys edit one shared buffer of dialed characters, which is
 * shown formatted with a contact or resolved name beneath it. Each key press appends, trims or
 * triggers an action (chat or call) on that buffer, and updateDisplay then refreshes both text
 * views. Long-pressing the number field opens a contextual copy/paste/append mode, and long
 * presses on 0, * and # enter alternate characters. Lifecycle callbacks start and stop the tone
 * player, restore the buffer after recreation, consume a pending tel: URI on resume, and size the
 * keys to the available screen height.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialerFragment extends BaseTabFragment {
	static final Logger logger = LoggerFactory.getLogger(DialerFragment.class.getSimpleName());  

	private View rootView;
	
	/**
	 * Characters entered so far and the only source for the number field; key handlers, clipboard
	 * actions, saved state and pending-dial handling all rewrite it in place.
	 */
	final StringBuilder dialed = new StringBuilder();
	/**
	 * Whether key presses play tones; it is re-read from the system dial-tone setting on every
	 * resume and is true until then.
	 */
	boolean dtmfTone = true;

	TextView digitsText;
	TextView descriptionText;
	DialtonePlayer dtmfPlayer;
	ElderixFragmentActivity activity;

	private ViewGroup topFieldLayout;
	ClipboardManager clipboard;
	/**
	 * Non-null only while the copy/paste contextual mode is open; key presses invalidate it and
	 * onStop finishes it.
	 */
	ActionMode actionMode = null;
	final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		@SuppressLint("NewApi")
		public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Items are added only when they apply: Copy needs shown digits, Paste needs a clip,
			// Append needs both; returning false when nothing was added stops the mode from
			// starting.
			boolean hasVisibleItems = false;
			if (clipboard != null) {
				if (digitsText.length() > 0) menu.add(0, 2, 0, "Copy");
                if (clipboard.hasPrimaryClip()) {                	
                	menu.add(0, 1, 0, "Paste");
                	if (digitsText.length() > 0) menu.add(0, 3, 0, "Append");
                }
                hasVisibleItems = menu.hasVisibleItems();
                // The description line is hidden while the mode is shown and made visible again in
                // onDestroyActionMode.
                if (hasVisibleItems && descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			return hasVisibleItems;
		}
		
		@Override
		public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	                return true;
	            }

		@Override
		@SuppressLint("NewApi")
		public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Item ids as assigned in onCreateActionMode: 1 Paste, 2 Copy, 3 Append.
			switch (item.getItemId()) {
		        case 1:
		        case 3: {
		        	// Paste and Append share this path; only the first clip item is read, and a
		        	// clip with no items leaves the buffer unchanged.
		        	final ClipData clipData = clipboard.getPrimaryClip();
		        	if (clipData.getItemCount() > 0) {
		        		// Paste replaces the dialed number, Append adds to it
		        		if (item.getItemId() == 1) dialed.delete(0, dialed.length());
		        		dialed.append(clipData.getItemAt(0).getText());
		        		updateDisplay();
		        	}
		        	break;
		        }
		        case 2:
		        	// Copies the formatted text as displayed, not the raw buffer.
		        	clipboard.setPrimaryClip(ClipData.newPlainText("Phone number", digitsText.getText()));                	
		            break;
		        default:
		            break;
		    }

		    // Every item closes the mode and clears the reference, so the next long press starts a
		    // fresh mode.
		    mode.finish();
		    actionMode = null;
		    return true;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
            // Also runs when the mode is dismissed without choosing an item, so the description
            // line always comes back.
            actionMode = null;
            if (descriptionText != null) descriptionText.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Row containers 0-4, filled in onCreateView; applyConfiguration walks all five, so it must
	 * run after they are set.
	 */
	private final View[] rowViews = new View[5];

	/**
	 * Binds the three buttons of a digit row to row[0], row[1] and row[2]; left, center and right
	 * each get a different press-feedback listener on their label view, then the digit and letter
	 * captions are filled in.
	 */
	private void setupRow(View view, DialKey[] row) {
		final Button left = (Button) view.findViewById(R.id.dialer_button_left);
		final Button center = (Button) view.findViewById(R.id.dialer_button_center);
		final Button right = (Button) view.findViewById(R.id.dialer_button_right);
		final View labelsLeft = view.findViewById(R.id.dialer_left_button_labels);
		final View labelsCenter = view.findViewById(R.id.dialer_center_button_labels);
		final View labelsRight = view.findViewById(R.id.dialer_right_button_labels);
		view.findViewById(R.id.separator_left);
		view.findViewById(R.id.separator_right);
		
		setupButton(left, new DialerButtonReleasedState(labelsLeft), row[0]);
		setupButton(center, new LabelTouchListener(labelsCenter), row[1]);
		setupButton(right, new DialerButtonPressedState(labelsRight), row[2]);
		
		setupKeyLabels(labelsLeft, row[0]);
		setupKeyLabels(labelsCenter, row[1]);
		setupKeyLabels(labelsRight, row[2]);
	}
	
	/**
	 * Tone codes 0-11 go to the tone player; -1 marks the action row (chat '@', call '!', delete
	 * '<'), whose characters setupButton treats as commands and never appends.
	 */
	private static final DialKey[][] keyRows = {
		{new DialKey('1', null, 1), new DialKey('2', "ABC", 2), new DialKey('3', "DEF", 3)},
		{new DialKey('4', "GHI", 4), new DialKey('5', "JKL", 5), new DialKey('6', "MNO", 6)},
		{new DialKey('7', "PQRS", 7), new DialKey('8', "TUV", 8), new DialKey('9', "WXYZ", 9)},
		{new DialKey('*', null, 10), new DialKey('0', "+", 0), new DialKey('#', null, 11)},
		{new DialKey('@', null, -1), new DialKey('!', null, -1), new DialKey('<', null, -1)},
	};
	
	/**
	 * Set from outside the fragment; onResume reads it once and resets it to null whether or not
	 * it was used.
	 */
	public static Uri pendingDialUri;
	
	/**
	 * Wires one key: its touch feedback, a click handler that plays the tone and then edits or
	 * acts on the buffer, and for 0, *, # and delete a long-press handler. System click sounds are
	 * turned off so only the tone player sounds.
	 */
	private void setupButton(final Button button, TouchFeedbackListener touchFeedbackListener, final DialKey key) {
		
		button.setOnTouchListener(touchFeedbackListener);
		button.setSoundEffectsEnabled(false);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The tone plays before the buffer changes and only for non-negative tone codes,
				// so the action-row keys stay silent.
				if (key.toneCode >= 0 && dtmfTone) dtmfPlayer.playDigit(key.toneCode, false);
				final char digit = key.digit;
				if (actionMode != null) actionMode.invalidate();
				switch (digit) {
					case '@':
						// The chat key needs a number; with an empty buffer it only shows a toast
						// and leaves the display as is.
						if (dialed.length() == 0) {
							Toast.makeText(activity, "Please enter the recepient's phone number first.", Toast.LENGTH_SHORT).show();
							return;
						} else {
							// Looks up a known contact for the typed number; when none matches, no
							// chat opens and the buffer is kept.
							final PhoneNumber2 addr = new PhoneNumber2(dialed.toString(), (String) null);
							final ContactBunch contact = ContactManager.INSTANCE.getContactFor(addr);
							if (contact != null) {
								// The buffer is cleared before the chat opens, and openChat is
								// posted to the UI queue so it runs after this click handler
								// returns.
								dialed.setLength(0);
								updateDisplay();
								contact.selectByAddress(addr);
								final ContactActions contactActions = new ContactActions(ElderixTabsMain.getInstance(), contact);
								contactActions.setSkipPicker(true);
								contactActions.enableLinkedAlternative();
								UiThreads.postToUi(new Runnable() {
									@Override
									public void run() {
										contactActions.openChat();
									}
								});
							}
							// On large layouts the host activity rebuilds its views after the chat
							// attempt, whether or not a contact matched.
							if (AppSettings.isLargeLayout()) activity.initViews();
						}
						return;
					case '!':
						dialNumber();
						return;
					case '<':
            			// Delete removes one character from the end; on an empty buffer nothing
            			// changes but the display is still refreshed.
            			final int len = dialed.length();
            			if (len != 0) dialed.setLength(len - 1);
            			break;
					case '+':
            			// '+' is accepted only as the first character: "" becomes "+", while on
            			// "12" the handler returns without refreshing.
            			if (dialed.length() == 0) dialed.append(digit);
            			else return;
            			break;
					case ',':
					case ';':
            			// ',' and ';', the pause and wait characters of dial strings, are appended
            			// only after at least one other character.
            			if (dialed.length() != 0) dialed.append(digit);
            			else return;
            			break;
					default:
						dialed.append(digit);
						break;
				}
				updateDisplay();
			}
		});
		
		// Long presses give 0, # and * their alternate characters; a long press on delete clears
		// the whole buffer.
		switch (key.digit) {
		case '0':
			setupLongPressDigit(button, '+');
			break;
		case '#':
			setupLongPressDigit(button, ';');
			break;
		case '*':
			setupLongPressDigit(button, ',');
			break;
		case '<':
			button.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					dialed.setLength(0);
               		updateDisplay();
					return true;
				}
			});
			break;
		}
	}
	
	/**
	 * Long-press handler that enters an alternate character: it vibrates for 50 ms unless the
	 * ringer is silent, then applies the same buffer rules as a click. Returning true consumes the
	 * long press, so the click handler does not also append the key's own digit.
	 */
	private void setupLongPressDigit(Button button, final char digit) {
		button.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
            public boolean onLongClick(View v) {
				if (dtmfPlayer.ringerMode != AudioManager.RINGER_MODE_SILENT) {  // Vibrate for long tap
                    dtmfPlayer.vibrator.vibrate(50);
                  }
                if (actionMode != null) actionMode.invalidate();
                switch (digit) {
				case '@':
					if (dialed.length() == 0) {
						Toast.makeText(activity, "Please enter the recepient's phone number first.", Toast.LENGTH_SHORT).show();
						return true;
					} else {
						final PhoneNumber2 addr = new PhoneNumber2(dialed.toString(), (String) null);
						final ContactBunch contact = ContactManager.INSTANCE.getContactFor(addr);
						if (contact != null) {
							dialed.setLength(0);
							updateDisplay();
							contact.selectByAddress(addr);
							final ContactActions contactActions = new ContactActions(ElderixTabsMain.getInstance(), contact);
							contactActions.setSkipPicker(true);
							contactActions.enableLinkedAlternative();
							UiThreads.postToUi(new Runnable() {
								@Override
								public void run() {
									contactActions.openChat();
								}
							});
						}
						if (AppSettings.isLargeLayout()) activity.initViews();
					}			
					return true;
				case '!':
					dialNumber();
					return true;
				case '<':
        			final int len = dialed.length();
        			if (len != 0) dialed.setLength(len - 1);
        			break;
				case '+':
        			// Example: long-pressing 0 on an empty buffer gives "+", while on "12" the
        			// press is consumed and nothing changes.
        			if (dialed.length() == 0) dialed.append(digit);
        			else return true;
        			break;
				case ',':
				case ';':
        			// Long-pressing * on "12" gives "12,"; on an empty buffer nothing is added.
        			if (dialed.length() != 0) dialed.append(digit);
        			else return true;
        			break;
				default:
					dialed.append(digit);
					break;
				}
				updateDisplay();
                return true;
            }
            
		});
	}
	
	/**
	 * Starts a call to the buffered number through the matching contact's actions; with no
	 * matching contact no call starts. The buffer is cleared only when the call handler reports a
	 * non-null result and the layout is not extra-large; on extra-large layouts the activity
	 * rebuilds its views instead.
	 */
	void dialNumber() {
		if (dialed.length() == 0) return;
		final PhoneNumber2 addr = new PhoneNumber2(dialed.toString(), (String) null);
      	// Stops when the parsed number is empty, even though the buffer held characters.
      	if (StringUtils.isEmpty(addr.number)) return;
		final ContactBunch contact = ContactManager.INSTANCE.getContactFor(addr);
     	if (contact != null) {
     		contact.selectByAddress(addr);
     		final ContactActions contactActions = new ContactActions(ElderixTabsMain.getInstance(), contact);
     		contactActions.setSkipPicker(true);
     		contactActions.enableLinkedAlternative();
     		contactActions.startCall(new ResultHandler() {								
     			@Override
     			public final void accept(Object value) {
     				if ((String) value != null && !AppSettings.isExtraLargeLayout()) {
    					dialed.setLength(0);
    					updateDisplay();
     				}
     			}
     		});
     	}
     	if (AppSettings.isExtraLargeLayout()) activity.initViews();		
     }
     
     /**
      * Fills one key's caption views: the digit is larger and gray for * and #, and the letters
      * line is larger for the 0 key's '+'. For digit-row labels both sizes are replaced later by
      * applyConfiguration, which runs after the rows are set up.
      */
     private void setupKeyLabels(View view, DialKey key) {        
         final TextView digit = (TextView) view.findViewById(R.id.dialer_button_digit);
         final TextView letters = (TextView) view.findViewById(R.id.dialer_button_letters);

         digit.setTypeface(AppFont.regular.getTypeface(activity));
         if (key.digit == '*' || key.digit == '#') {
        	 digit.setTextSize(40);
             digit.setTextColor(getResources().getColor(R.color.holo_grayC));
         } else
             digit.setTextSize(30);

         letters.setTypeface(AppFont.regular.getTypeface(activity));
         if (key.letters == "+")
             letters.setTextSize(18);
         else
             letters.setTextSize(10);
         
         digit.setText(key.digit + "");
         
         // The letters value is null for 1, * and #, which leaves their letters line empty.
         letters.setText(key.letters);
    }
     
     public DialerFragment() {
    	 super(false);
     }
     
     /**
      * Creates a new dialer fragment.
      */
     public static DialerFragment newInstance() {
    	 final DialerFragment f = new DialerFragment();
         return f;
     }
     
     /**
      * Static so LabelTouchListener can read it; it is set on every attach and is 0 before the
      * first attach.
      */
     static int blueColor;
     
     @Override
     public void onAttach(Activity activity) {
         super.onAttach(activity);

         // The host must be this activity type; attaching to any other activity throws
         // ClassCastException.
         this.activity = (ElderixFragmentActivity) activity;
         // A new tone player is created on each attach; onResume starts it and onPause stops it.
         this.dtmfPlayer = new DialtonePlayer(activity, false);
         // "clipboard" is the clipboard service name; the contextual mode adds items only when
         // this lookup returned non-null.
         this.clipboard = (ClipboardManager) this.activity.getSystemService("clipboard");
         blueColor = getResources().getColor(R.color.elderix_blue);
     }
     
     @Override
     public void onStart() {
   	   super.onStart();
     }
     
     @SuppressLint("NewApi")
     @Override
     public void onStop() {        
        // Finishes an open contextual mode so it is not left open while the fragment is stopped.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        
        super.onStop();
     }
     
     @Override
     public void onResume() {
         super.onResume();
         dtmfPlayer.start();

         final Uri pendingDial = pendingDialUri;
         
         // Only tel: URIs are handled; any other pending URI is dropped by the reset below.
         if (pendingDial != null && StringUtils.areEqual(pendingDial.getScheme(), "tel")) {
   			 boolean callNow = false;
   			String phone = pendingDial.getSchemeSpecificPart();
   	    	 // A delay below one second means the number is dialed right away
   	    	 if (phone.indexOf(";delay=") > 0) {
	   	    	 // Example: "555-1234;delay=0.5" gives components [";delay", "0.5"] and phone
	   	    	 // "555-1234", and 0.5 < 1 sets callNow. A ";delay=" at index 0 is not treated as
	   	    	 // a delay.
	   	    	 final int pos = phone.indexOf(";delay=");
	   	    	 final String[] components = phone.substring(pos).split("=");
	   	    	 phone = phone.substring(0, pos);
	   	    	 try {
	   	    		 if (components.length > 1 && Double.valueOf(components[1]) < 1) callNow = true;
	   	    	 } catch (NumberFormatException e) {
	   	    		 // An unparseable delay is only logged; the number is still filled in, just
	   	    		 // without calling.
	   	    		 logger.warn("Ignoring invalid dial delay: " + components[1]);
	   	    	 }
   	    	 }
   	    	 
   	    	 // Separators are stripped, e.g. "555-1234" becomes "5551234", and the result replaces
   	    	 // whatever had been typed.
   	    	 final String phoneNoDash =  PhoneNumberUtils.stripSeparators(phone);
   	    	 dialed.setLength(0);
   	    	 dialed.append(phoneNoDash);
   	    	 updateDisplay();
   	         if (callNow) {
   	        	 // The call is posted so that it runs after onResume has finished.
   	        	 UiThreads.postToUi(new Runnable() {

   	        		 @Override
				 public void run() {
   						 dialNumber();
   	        		 }
				 });
   	         }
         }
         // Cleared every time so the same URI is not applied again on a later resume.
         pendingDialUri = null;
         // A setting of 0 turns tones off; a missing setting defaults to 1, which keeps them on.
         dtmfTone = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0 ? false : true;
     }
     
     @Override
     public void onPause() {
         super.onPause();
         dtmfPlayer.stop();
     }
     
     @Override
 	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
 		super.onCreateOptionsMenu(menu, inflater);
 		// Theme menu items are added only while this fragment is the current tab.
 		if (isCurrentTab()) ActivityThemer.addOptionsMenu(menu);
 	}
     
     @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	if (isCurrentTab()) ActivityThemer.updateMenuState(menu);
    }
 	
 	@Override
     public boolean onOptionsItemSelected(MenuItem item) {
 		// Theme handling runs for every item, and the default handling then decides the return
 		// value.
 		ActivityThemer.handleMenuItem(item, activity);
         return super.onOptionsItemSelected(item);
     }

 	@Override
 	protected final String getTitle2() {
 		return "Dialpad";
 	}
     
     @Override
     public void onSaveInstanceState(Bundle outState) {
       // Saves the raw buffer under "dialed" for onActivityCreated to restore.
       outState.putString("dialed", dialed.toString());
       super.onSaveInstanceState(outState);
     }
 
     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
 
         if (savedInstanceState != null) {
           String saved = savedInstanceState.getString("dialed");
           // A missing or empty saved buffer is ignored, so the current buffer stays.
           if (saved != null && saved.length() > 0) {
        	   dialed.setLength(0);
        	   dialed.append(saved);
        	   // Refreshes only if the views exist; onCreateView runs before onActivityCreated, so
        	   // they normally do.
        	   if (descriptionText != null) updateDisplay();
           }
         }
     }
     
     @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	 logger.info("Creating DialerNew fragment...");
    // While the host is finishing, no layout is inflated and the previous root is returned, which
    // is null on first creation.
    if (getActivity() != null && getActivity().isFinishing()) return rootView;
 	final Context context = resolveContext(inflater, container);
 	 final View view = rootView = inflater.inflate(R.layout.dialpad_new, container, false);
     
     final View bottomLine = view.findViewById(R.id.bottom_separator);
     // The bottom separator is hidden on large layouts and whenever ads are not shown.
     if (AppSettings.isLargeLayout() || !PremiumState.instance.shouldShowAds()) bottomLine.setVisibility(View.GONE);
                 	                          
     digitsText = (TextView) view.findViewById(R.id.digitsText);
     digitsText.setText(null);
     digitsText.setTypeface(AppFont.regular.getTypeface(context));

     // Long-pressing the number field starts the copy/paste mode, or invalidates it if it is
     // already open.
     digitsText.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public final boolean onLongClick(View v) {
             if (actionMode != null) actionMode.invalidate();
             else actionMode = activity.startActionMode(actionModeCallback);
             return true;
         }
     });

     descriptionText = (TextView) view.findViewById(R.id.description);
     descriptionText.setTypeface(AppFont.regular.getTypeface(context));
     descriptionText.setText(null);

     topFieldLayout = (ViewGroup) view.findViewById(R.id.topField);
     
     // Touching the top field gives both text lines a white glow while the finger is down;
     // returning true consumes all of its touches.
     topFieldLayout.setOnTouchListener(new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				digitsText.setShadowLayer(8, 0, 0, Color.WHITE);
				descriptionText.setShadowLayer(8, 0, 0, Color.WHITE);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				 digitsText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
				 descriptionText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			}
			return true;
		}
	});
 
     

     // Rows 0-3 are digit rows that share one layout; row 4 has its own button and image ids and
     // uses image feedback.
     setupRow(rowViews[0] = view.findViewById(R.id.dialer_row_0), keyRows[0]);
     setupRow(rowViews[1] = view.findViewById(R.id.dialer_row_1), keyRows[1]);
     setupRow(rowViews[2] = view.findViewById(R.id.dialer_row_2), keyRows[2]);
     setupRow(rowViews[3] = view.findViewById(R.id.dialer_row_3), keyRows[3]);
     
     final View rowView = rowViews[4] = view.findViewById(R.id.dialer_bottom_row);
     final DialKey[] row = keyRows[4];
     
     final Button left = (Button) rowView.findViewById(R.id.dialer_sms_button);
     final Button center = (Button) rowView.findViewById(R.id.dialer_call_button);
     final Button right = (Button) rowView.findViewById(R.id.dialer_del_button);
     final ImageView leftImage = (ImageView) rowView.findViewById(R.id.dialer_sms_button_image);
     final ImageView centerImage = (ImageView) rowView.findViewById(R.id.dialer_call_button_image);
     final ImageView rightImage = (ImageView) rowView.findViewById(R.id.dialer_del_button_image);
     
     setupButton(left, new ImageTouchListener(leftImage, R.drawable.dialer_sms_button_pressed, R.drawable.dialer_sms_button, 0), row[0]);
     // Only the call button gets a normal background; passing 0 for the others leaves them with no
     // background on release.
     setupButton(center, new ImageTouchListener(centerImage, R.drawable.dialer_call_button_pressed, R.drawable.dialer_call_button, R.drawable.dialer_call_button_bg), row[1]);
     setupButton(right, new ImageTouchListener(rightImage, R.drawable.dialer_del_button_pressed, R.drawable.dialer_del_button, 0), row[2]);
     
     final Configuration config = getResources().getConfiguration();
	// Sizes the rows and captions now; this must follow the row setup above because it walks
	// rowViews.
	applyConfiguration(config);
     
     // The fragment adds an options menu on large but not extra-large layouts, and on smaller
     // layouts only when the device has a hardware menu key.
     boolean hasOptionsMenu = true;
     if (AppSettings.isLargeLayout()) hasOptionsMenu = !AppSettings.isExtraLargeLayout();
     else hasOptionsMenu = ViewConfiguration.get(activity).hasPermanentMenuKey();
     if (hasOptionsMenu) setHasOptionsMenu(true);
                 
     return view; 
    }

     @Override
     public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         // No context menu is built for the number field, whose long press opens the contextual
         // action mode instead.
         if (view != digitsText) super.onCreateContextMenu(menu, view, menuInfo);
     }
	
	// Converts pixels to dp; a negative density leaves the value unscaled
	private static int toDp(final float px, final DisplayMetrics dm) {
		return (dm.density < 0 ? ((int) px) : ((int) (px / dm.density)));
	}
	
	/**
	 * Picks one of three key sizes from the height left for the dialpad. When both the large and
	 * extra-large layout flags are set, that height is a fixed popup height. Otherwise it is the
	 * screen height minus the status bar, the ad space when ads show, and the action bar. Example:
	 * a 640dp screen with a 24dp status bar, no ads and a 56dp action bar leaves 560dp for the
	 * threshold checks.
	 */
	private void applyConfiguration(Configuration config) {
		final Resources res = getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		int screenHeightDp;
		if (AppSettings.isLargeLayout() && AppSettings.isExtraLargeLayout()) {
			screenHeightDp = toDp(res.getDimension(R.dimen.dialer_new_popup_height), metrics);
		} else {
			screenHeightDp = config.screenHeightDp;
			screenHeightDp -= toDp(DialogBuilders.getStatusBarHeight(res), res.getDisplayMetrics()); 
			
			if (PremiumState.instance.shouldShowAds()) screenHeightDp -= toDp(res.getDimension(R.dimen.max_ad_height), res.getDisplayMetrics());
			
		    final TypedValue ab = new TypedValue();
		    float actionBarHeight = 0;
		    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, ab, true))
		    	actionBarHeight = TypedValue.complexToDimension(ab.data, getResources().getDisplayMetrics());
		    screenHeightDp -= toDp(actionBarHeight, getResources().getDisplayMetrics()); 
		}
		
		final int smallWhen = toDp(res.getDimension(R.dimen.dialer_new_small_when), metrics);
		final int largeWhen = toDp(res.getDimension(R.dimen.dialer_new_large_when), metrics);
		
		int buttonHeight;
		int fontSizeMain;
		int fontSizeLetters;
		
		// Heights below smallWhen get small sizes and heights above largeWhen get large ones; a
		// height equal to either threshold gets the normal sizes.
		if (screenHeightDp < smallWhen) {
			// Button height stays in pixels for layout params, while font sizes are converted to
			// dp and applied in dip units below.
			buttonHeight = res.getDimensionPixelSize(R.dimen.dialer_new_button_height_small);
			fontSizeMain = toDp(res.getDimension(R.dimen.dialer_new_font_size_main_small), metrics);
			fontSizeLetters = toDp(res.getDimension(R.dimen.dialer_new_font_size_subtitle_small), metrics);
		} else if (screenHeightDp > largeWhen) {
			buttonHeight = res.getDimensionPixelSize(R.dimen.dialer_new_button_height_large);
			fontSizeMain = toDp(res.getDimension(R.dimen.dialer_new_font_size_main_large), metrics);
			fontSizeLetters = toDp(res.getDimension(R.dimen.dialer_new_font_size_subtitle_large), metrics);
		} else {	
			buttonHeight = res.getDimensionPixelSize(R.dimen.dialer_new_button_height);
			fontSizeMain = toDp(res.getDimension(R.dimen.dialer_new_font_size_main_normal), metrics);
			fontSizeLetters = toDp(res.getDimension(R.dimen.dialer_new_font_size_subtitle_normal), metrics);
		}
		
		// Every rowViews entry must be filled, or getLayoutParams fails on null; onCreateView
		// fills them before its first call here.
		for (View rowView : rowViews) {
			ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
			layoutParams.height = buttonHeight;
			rowView.setLayoutParams(layoutParams);
			for (final View label: Arrays.<View>asList(rowView.findViewById(R.id.dialer_left_button_labels), 
					 							 rowView.findViewById(R.id.dialer_center_button_labels), 
					 							 rowView.findViewById(R.id.dialer_right_button_labels))) {
				// Missing label views are skipped, so a row without them only has its height
				// changed.
				if (label == null) continue;
				final TextView main = (TextView) label.findViewById(R.id.dialer_button_digit);
				final TextView subtitle = (TextView) label.findViewById(R.id.dialer_button_letters);
				main.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeMain);
				subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeLetters);
			}
		}			
	}
     
     @Override
    public void onConfigurationChanged(Configuration config) {
    	// Re-sizes the keys for the new screen height before the default handling runs.
    	applyConfiguration(config);
    	
     	super.onConfigurationChanged(config);
     }
     
     @Override
     public void onDestroyView() {
		super.onDestroyView();
     }
     
     /**
      * Shows the formatted buffer and fills the description line. That line is empty for an empty
      * buffer and shows the display name of a matching contact that is not visible. In all other
      * cases it shows a name that arrives later from the name resolver.
      */
     void updateDisplay() {
 		final String dialedStr = dialed.toString();
         final String formattedDigits = NameFormatter.formatForDisplay(dialedStr, false, false);
         digitsText.setText(formattedDigits);
         if (dialedStr.length() == 0) descriptionText.setText(null); else {
     		final PhoneNumber2 addr = new PhoneNumber2(dialedStr);
     		if (AppSettings.instance.isNewTktnAccount()) DidCache.INSTANCE.isApp(addr);
     		final ContactBunch contact = ContactManager.INSTANCE.getContactFor(addr);
     		if (contact != null && !contact.visible) descriptionText.setText(contact.getDisplayName());
     		else NameResolver.INSTANCE.resolveName(addr, new ResultHandler() {

     				@Override
     				public void accept(final Object value) {
     					final String name = (String) value;
						// Ignore late results once the dialed number has changed
						if (StringUtils.areEqual(dialedStr, dialed.toString())) descriptionText.setText(name);
					}
				});
     	}
 	}

   	@Override
   	public final void onUniverseReady() {    			
   	}

   	@Override
   	public final void onOnline() {    			
   	}
}

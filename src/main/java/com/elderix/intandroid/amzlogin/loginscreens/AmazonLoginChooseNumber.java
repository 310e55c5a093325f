/*
 * Activity screen where the user picks a phone number during sign-up. onCreate hides the three
 * layouts, shows progress, and asks the session's PhoneNumberBlock service for numbers with no
 * area code. Each reply refills `phones`, and onPhonesLoaded rebuilds `listItems` and a new
 * adapter from it. A suggested number in a success reply switches the screen to SUGGESTED_NUMBER
 * mode. Typing three digits re-requests for that area code, and the get-number button resolves
 * `chosenNumber` from the current mode, sometimes after a 911 disclaimer, before grabNumber claims
 * it. A successful grab only sets `congratsPending`, and the next "CI-changed" settings event
 * opens the congratulations screen.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountSession;
import unnamed.AnalyticsTracker;
import unnamed.AppFlags;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.AppType;
import unnamed.BunchListener;
import unnamed.ConnectionEvent;
import unnamed.ConnectivityBanner;
import unnamed.DialogBuilders;
import unnamed.EventTracker2;
import unnamed.NumberChoiceMode;
import unnamed.PhoneEntry;
import unnamed.PhoneNumber2;
import unnamed.PhoneNumberAdapter;
import unnamed.PhoneNumberBlock;
import unnamed.PhoneNumberItem;
import unnamed.RegistrationListener;
import unnamed.RegistrationResult;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields below are read and written from button handlers, the text watcher and the
 * registration callbacks, so they carry state from one request or press to the next.
 */
public class AmazonLoginChooseNumber extends AmazonLoginBaseActivity {

    static final Logger LOG = LoggerFactory.getLogger(AmazonLoginChooseNumber.class);

	Button getNumberButton;
	private ListView numbersList;
	private TextView	tosLink;
	private TextView	changeNumberLink;
	EditText 			areaCodeField;
	Activity			activity;
	
	/**
	 * Raw entries from the latest reply; every success or error callback clears it and refills it
	 * before calling onPhonesLoaded.
	 */
	final List<PhoneEntry> phones = new ArrayList<PhoneEntry>();
	/**
	 * Set only when a success reply carries a suggestion and not cleared afterwards; the button
	 * uses it only while mode is not SELECT_NUMBER.
	 */
	PhoneNumberItem suggestedNumber = null;
	LinearLayout suggestedLayout;
	LinearLayout selectionLayout;
	LinearLayout commonLayout;

	/**
	 * Typed as Object, so every loop over it skips entries that are not PhoneNumberItem;
	 * onPhonesLoaded adds only PhoneNumberItem entries.
	 */
	final List<Object> listItems = new ArrayList<Object>();
	private PhoneNumberAdapter adapter;
	/**
	 * Set just before the area code field is filled from code, so afterTextChanged ignores that
	 * one change and does not fire a second request.
	 */
	boolean autoFilling = false;
	/**
	 * Counts "no-numbers" grab failures, but only while an area code was given; every third one
	 * triggers a re-request.
	 */
	int noNumberRetries = 0;
	boolean congratsPending = false;
	/**
	 * Reset on each button press and set only by the 911 dialog's OK button; both are sent with
	 * the grab request.
	 */
	boolean accepted911 = false;
	long accept911Time = 0;
	/**
	 * Stamped on each button press and forwarded as they are to requestPhoneNumber.
	 */
	boolean grabRequested = false;
	long requestTime = 0;
	long grabTime = 0;
	PhoneNumber2 chosenNumber = null;

	private long startTime = 0;

	private String areaCode = "";

	NumberChoiceMode mode = NumberChoiceMode.SELECT_NUMBER;
	/**
	 * Records whether the latest list request carried an area code; error texts and the retry
	 * policy depend on it.
	 */
	boolean areaCodeGiven = false;

	/**
	 * These static accessors give outside callers, such as the list adapter, access to private
	 * members; selection made through this method is what the get-number button reads in
	 * SELECT_NUMBER mode.
	 */
	public static void selectNumberAt(AmazonLoginChooseNumber activity, int pos) {
		activity.selectPosition(pos);
	}

	/**
	 * Applies the app typeface to the given view with no excluded ids, unlike onCreate, which
	 * excludes the area code field.
	 */
	public static void applyInsets(AmazonLoginChooseNumber activity, View view) {
		DialogBuilders.applyTypeface(activity, view, null);
	}

	public static ListView getNumbersList(AmazonLoginChooseNumber activity) {
		return activity.numbersList;
	}

	public static PhoneNumberAdapter getAdapter(AmazonLoginChooseNumber activity) {
		return activity.adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amz_reg_choose_number);
		
		// The terms dialog builds its dialog from this reference.
		activity = this;

		// Applies the app typeface to the whole content view, except the area code field.
		DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary),
				new int[] { R.id.area_code });
		
		areaCodeField = (EditText)findViewById(R.id.area_code);
		getNumberButton = (Button)findViewById(R.id.get_number);
        getNumberButton.setTypeface(AppFont.semibold.getTypeface(this));

		numbersList = (ListView)findViewById(android.R.id.list);
		// The empty view appears whenever the adapter has no rows; updateEmptyViewText sets its
		// text.
		numbersList.setEmptyView(findViewById(android.R.id.empty));
		numbersList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		tosLink = (TextView)findViewById(R.id.inbound_tos_link);
		tosLink.setMovementMethod(LinkMovementMethod.getInstance());
		tosLink.setTypeface(AppFont.bold.getTypeface(this));

		final String changeText = getResources().getString(R.string.form_change_number);
		changeNumberLink = (TextView)findViewById(R.id.change_number_link);
		changeNumberLink.setMovementMethod(LinkMovementMethod.getInstance());
		changeNumberLink.setText(Html.fromHtml(changeText));

		selectionLayout = (LinearLayout)findViewById(R.id.number_selection_layout);
		suggestedLayout = (LinearLayout)findViewById(R.id.suggested_number_layout);
		commonLayout = (LinearLayout)findViewById(R.id.common_layout);
		
        UserSettings.instance.addListener("CI-changed", ciListener);

		// All three layouts stay hidden until the first reply decides between suggestion mode and
		// select mode.
		selectionLayout.setVisibility(View.GONE);
        suggestedLayout.setVisibility(View.GONE);
        commonLayout.setVisibility(View.GONE);
        
		showProgress();
		AnalyticsTracker.instance.trackSipRegistration("choose_number");

		// loadInitialNumbers does nothing while the XMPP service is missing, so this receiver
		// retries once the service reports it is online.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elderix.service.xmpp.ONLINE");
		registerReceiver(onlineReceiver2, intentFilter);

		updateEmptyViewText();

		// An initial request with no area code lets the server suggest numbers and, through
		// autofill, pick an area code.
		loadInitialNumbers();
		
		areaCodeField.addTextChangedListener(new TextWatcher() {
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
				// Consumes the flag so only the programmatic fill is ignored, and later typing
				// still triggers requests.
				if(autoFilling) {
					autoFilling = false;
					return;
				}

				final int sLen = s.length();
				// Fires only when the length reaches exactly 3. For example, typing "4", "41" and
				// then "415" requests numbers once, on the third digit.
				if (sLen == 3) {
					showError(null);
					if (areaCodeField.length() != 3) {
						ElderixApplication.showToast("Please enter a 3-digit area code",
								Toast.LENGTH_SHORT);
						return;
					}

					// The text is captured before clearing. setText("") calls afterTextChanged
					// again with length 0, which does nothing.
					final String passed = areaCodeField.getText().toString();
					areaCodeField.setText("");
					requestPhoneNumbers(passed);
				}

			}
		});

		getNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

	        	ConnectivityBanner.alertShown();

				// The same timestamp is stored in both fields and sent with the grab so the server
				// receives the press time.
				grabRequested  = true;
				requestTime = grabTime = System.currentTimeMillis();
				
				showError(null);
				// In select mode, the first item whose selected flag is set wins. If none is set,
				// chosenNumber stays null and a toast asks the user to choose.
				if (mode == NumberChoiceMode.SELECT_NUMBER) {
					PhoneNumber2 selectedNo = null;
					for (Object no : listItems) {
						if ((!(no instanceof PhoneNumberItem))) {
							continue;
						}
						final PhoneNumberItem phoneItem = (PhoneNumberItem) no;
						if (phoneItem.selected) {
							selectedNo = phoneItem.number;
							break;
						}
					}

					chosenNumber = selectedNo;
					EventTracker2.instance.track(AmazonLoginChooseNumber.this, "get-chosen-number");

				} else if (suggestedNumber != null) {
					chosenNumber = suggestedNumber.number;
					EventTracker2.instance.track(AmazonLoginChooseNumber.this, "get-suggested-number");
				} else {
					chosenNumber = null;
				}

				if (chosenNumber == null) {
					ElderixApplication.showToast(getString(R.string.choose_a_number), Toast.LENGTH_SHORT);
					showSelectNumberMode();
				} else if (UserSettings.instance.getDeviceId() != null) {
					AmazonLoginCongratulations.launch((Context) AmazonLoginChooseNumber.this);
				} else {

					// Clears any acceptance left over from an earlier press, so a stale consent is
					// never sent with a new grab.
					accepted911 = false;
					accept911Time = 0;

					final AccountSession session = ElderixApplication
							.getXmppService().getSipWorld();
					if (session != null) {
						// Only sessions whose login has a contact see the disclaimer; OK calls
						// grabNumber, while cancel only logs and leaves the screen as it is.
						if (session.login.hasContact()) {
							LOG.info("FB login - continue to show 911");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AmazonLoginChooseNumber.this);

							// International builds use a different disclaimer string.
							final int msgId = AppFlags.appType == AppType.APP_TYPE_INTL ? R.string.tktn_911_disclaimer_int
									: R.string.tktn_911_disclaimer;
							String disclaimerMsg = getResources().getString(
									msgId);
							// The inflated TextView with LinkMovementMethod makes links in the
							// HTML disclaimer clickable.
							TextView msgView = (TextView) getLayoutInflater()
									.inflate(R.layout.tktn_terms_and_condition,
											null, false);
							msgView.setMovementMethod(LinkMovementMethod
									.getInstance());
							msgView.setText(Html.fromHtml(disclaimerMsg));
							builder.setView(msgView).setCancelable(true);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AnalyticsTracker.instance
													.trackSipRegistration("reg_911_accept");
											EventTracker2.instance
													.track(AmazonLoginChooseNumber.this,
															"reg-911-accept");
											accepted911 = true;
											accept911Time = System
													.currentTimeMillis();
											grabNumber();
										}
									});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									AnalyticsTracker.instance
											.trackSipRegistration("reg_911_cancel");
								}
							});
							builder.create().show();
						} else {
							// Without the disclaimer, the grab goes out with accepted911 false and
							// accept911Time 0.
							grabNumber();
						}
					} else {
						ElderixApplication.showToast(
								getString(R.string.error_getting_number), Toast.LENGTH_SHORT);
						showSelectNumberMode();
					}
				}
			}
		});
		
		tosLink.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				AnalyticsTracker.instance.trackSipRegistration("in_tos");

    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    			final String oldString = getResources().getString(R.string.tktn_inbound_terms);
    			// Both the link and text placeholders get the same URL, so the URL itself is shown
    			// as the link text.
    			final String termsWithKeys = oldString.replace("{TOS_LINK}", ServerConfig.INSTANCE.getSipTosURL()).replace("{TOS_TEXT}", ServerConfig.INSTANCE.getSipTosURL())
    					.replace("{PRIVACY_LINK}", ServerConfig.INSTANCE.getSipPrivacyURL()).replace("{PRIVACY_TEXT}", ServerConfig.INSTANCE.getSipPrivacyURL());
    			TextView msgView = (TextView)activity.getLayoutInflater().inflate(R.layout.tktn_terms_and_condition, null, false);
    			msgView.setMovementMethod(LinkMovementMethod.getInstance());
    			msgView.setText(Html.fromHtml(termsWithKeys));
    			builder.setView(msgView)
                .setCancelable(true);

    			builder.setPositiveButton(R.string.i_agree, null);
    			
    			builder.create().show();
        	}
        });


		// Lets the user leave the suggestion and pick from the list, which the success callback
		// filled as well.
		changeNumberLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.instance.trackSipRegistration("bad-suggestion");
				showSelectNumberMode();
			}
		});

		// Baseline for the elapsed time that grabNumber stores and sends.
		startTime = System.currentTimeMillis();
		final AccountSession session = ElderixApplication.getXmppService() == null ? null
				: ElderixApplication.getXmppService().getSipWorld();
		if (session != null) {
			EventTracker2.instance.track(this, "choose-number");
			if (session.login.hasContact()) {
				EventTracker2.instance.track(this, "account-created");
			}
		} else {
			EventTracker2.instance.track(this, "oops-choose-number");
		}
	}

	/**
	 * Returns early while the XMPP service is missing; onlineReceiver2 calls this again once it
	 * comes online.
	 */
	final void loadInitialNumbers() {
		if (ElderixApplication.getXmppService() == null) {
			return;
		}

		requestPhoneNumbers(null);
	}

	@Override
	protected void onDestroy() {
		// Both registrations from onCreate are undone here.
		UserSettings.instance.removeListener(ciListener);
		unregisterReceiver(onlineReceiver2);
		super.onDestroy();
	}
    
	@Override
	protected final boolean allowBackPress() {
		// Reports false for this screen to the base activity's back-press check.
		return false;
	}

	/**
	 * Acts only after a successful grab. It dismisses the progress that grabNumber left showing
	 * and launches congratulations; other "CI-changed" events are ignored.
	 */
	private final BunchListener<UserSettings> ciListener = new BunchListener<UserSettings>() {
		@Override
		public void onEvent(String event, ConnectionEvent ev) {
			if (congratsPending) {
				dismissProgress();
				AmazonLoginCongratulations.launch((Context) AmazonLoginChooseNumber.this);
			}
		}
	};

	/**
	 * The area code field is emptied after each typed request and holds 3 or more characters only
	 * after autofill, so most error paths show "Enter area code".
	 */
	final void updateEmptyViewText() {
		final TextView emptyView = (TextView) findViewById(android.R.id.empty);
		if (emptyView != null) {
			if (areaCodeField.length() < 3) {
				emptyView.setText("Enter area code");
			} else {
				emptyView.setText("No numbers available");
			}
		}
	}

	/**
	 * Normalizes "" to null, so an empty field and an initial load both become an initial request.
	 * The XMPP service must exist, because it is dereferenced here without a check.
	 */
	final void requestPhoneNumbers(final String _areaCode) {
		final String areaCode = ((_areaCode != null) && (_areaCode.length() == 0)) ? null : _areaCode;
		// do the request
		final AccountSession session = ElderixApplication.getXmppService().getSipWorld();
		// With no session, nothing happens: no progress, no request and no mode change.
		if (session != null) {
			final PhoneNumberBlock svc = session.host
					.getService(PhoneNumberBlock.class);

			// Progress shown here is dismissed in both callbacks.
			hideKeyboard(this);

			numbersList.requestFocus();

			showProgress();

			if (areaCode != null) {
				AnalyticsTracker.instance.trackSipRegistration("rq-phones:"
						+ areaCode);
				EventTracker2.instance.trackWithProperties(AmazonLoginChooseNumber.this, "rq-phones",
						new String[] { "area", areaCode });
				areaCodeGiven = true;
			} else {
				AnalyticsTracker.instance.trackSipRegistration("rq-phones-init");
				EventTracker2.instance.track(AmazonLoginChooseNumber.this, "rq-phones-init");
				areaCodeGiven = false;
			}
			UserSettings.instance.getTktnId();
			svc.listPhoneNumbers(areaCode, new RegistrationListener() {

				@Override
				public void onSuccess(RegistrationResult result) {
					dismissProgress();
					if (areaCode != null) {
						Integer.valueOf(areaCode);
						AnalyticsTracker.instance.trackSipRegistration("list-phones:"
								+ areaCode);
					} else {
						AnalyticsTracker.instance.trackSipRegistration("list-phones-ini");
					}

					// The list is refilled from the same reply even when a suggestion exists, so
					// the change-number link has entries to show.
					phones.clear();
					final PhoneEntry entry = (PhoneEntry) result
							.get("SipRegBlock.phonesSuggested");
					// A suggestion switches to SUGGESTED_NUMBER mode, shows the formatted number,
					// relabels the button "Continue" and hides the list.
					if (entry != null) {
						suggestedNumber = new PhoneNumberItem(entry.number);
						mode = NumberChoiceMode.SUGGESTED_NUMBER;
						
						TextView suggestedNumberTxt = (TextView) findViewById(R.id.suggested_number);
						suggestedNumberTxt.setTypeface(AppFont.semibold.getTypeface(AmazonLoginChooseNumber.this));
						suggestedNumberTxt.setText(suggestedNumber.number.formatNumber(true));
						
						getNumberButton.setText("Continue");
						selectionLayout.setVisibility(View.GONE);

						suggestedLayout.setVisibility(View.VISIBLE);
						commonLayout.setVisibility(View.VISIBLE);
					} else {
						showSelectNumberMode();
					}

					if (result.get("SipRegBlock.phonesList") != null) {
						phones.addAll((List<PhoneEntry>) result
								.get("SipRegBlock.phonesList"));
					}

					// Passes the requested area code so onPhonesLoaded can warn when the returned
					// numbers come from a different one.
					onPhonesLoaded(areaCode);

				}

				@Override
				public void onError(RegistrationResult result) {
					showSelectNumberMode();
					if (areaCode != null) {
						Integer.valueOf(areaCode);
						AnalyticsTracker.instance
								.trackSipRegistration("list-no-phones");
					} else {
						AnalyticsTracker.instance
								.trackSipRegistration("list-no-ph-ini");
					}
					String errorMsg = result.getString("SipRegBlock.reason");
					final String errorCode = result
							.getString("SipRegBlock.errorCode");

					updateEmptyViewText();

					dismissProgress();
					// A server reason takes precedence. The generic message is skipped only for
					// "no-numbers" on an initial request with an empty field, so a first load with
					// no numbers just shows the empty view.
					if (!StringUtils.isEmpty(errorMsg)) {
						showError(errorMsg);
					} else {
						if (!(StringUtils.areEqual(errorCode, "no-numbers")
								&& (areaCodeField.getText().length() == 0) && !areaCodeGiven)) {
							showError(getString(R.string.numbers_not_available2));
						}
					}
					
					// An error reply may still carry numbers, and they are shown. Passing null
					// allows autofill from the first entry.
					phones.clear();
					if (result.get("SipRegBlock.phonesList") != null) {
						phones.addAll((List<PhoneEntry>) result
								.get("SipRegBlock.phonesList"));
					}

					onPhonesLoaded(null);

				}

			});
		}
	}

	@Override
	protected final String getTitleText() {
		return getString(R.string.get_phone_number_title);
	}

	/**
	 * Rebuilds every row unselected and installs a new adapter, so any earlier selection is lost
	 * on each reply.
	 */
	final void onPhonesLoaded(final String reqAreaCode) {
		listItems.clear();

		for (final PhoneEntry entry : phones) {
			final PhoneNumberItem pnItem = new PhoneNumberItem(entry.number);
			pnItem.selected = false;
			listItems.add(pnItem);
		}

		// For an initial request, the area code of the first number fills the field. For example,
		// first number "+1 415-555-0100" gives "415", and autoFilling stops the watcher from
		// requesting again.
		if ((reqAreaCode == null) && (phones.size() > 0)) {

			areaCode = extractAreaCode(phones.get(0).number);
			if (areaCode.length() >= 3) {
				autoFilling = true;
				areaCodeField.setText(areaCode);
			}
		} else {
			// For a typed request, a mismatch between the requested code and the first result's
			// code shows a toast. For example, asking for "212" and getting a first number in
			// "646".
			if (reqAreaCode != null && (phones.size() > 0)) {
				areaCode = extractAreaCode(phones.get(0).number);
				if (!StringUtils.areEqual(reqAreaCode, areaCode)) {
					Toast.makeText(
							this,
							getString(R.string.numbers_not_available),
							Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		adapter = new PhoneNumberAdapter(this, listItems);
		numbersList.setAdapter(adapter);
	}
	
	/**
	 * pos must be within listItems. All flags are cleared first, so a pos that points at a
	 * non-number item leaves nothing selected.
	 */
	private void selectPosition(int pos) {
		for (final Object item : listItems) {
			if ((item instanceof PhoneNumberItem)) {
				final PhoneNumberItem phoneItem = (PhoneNumberItem) item;
				phoneItem.selected = false;
			}
		}

		final Object item = listItems.get(pos);
		if (!(item instanceof PhoneNumberItem)) {
			return;
		}
		((PhoneNumberItem) item).selected = true;
	}

	/**
	 * The index counts only PhoneNumberItem entries, which here equals the list position. Finding
	 * the suggestion also selects it; -1 means there is no suggestion or it is not in the list.
	 */
	public final int findSuggestedIndex() {
		if (suggestedNumber == null) {
			return -1;
		}
		int curIdx = 0;
		for (final Object item : listItems) {
			if ((item instanceof PhoneNumberItem)) {
				final PhoneNumberItem phoneItem = (PhoneNumberItem) item;
				if (phoneItem.number.equals(suggestedNumber.number)) {
					selectPosition(curIdx);
					return curIdx;
				}
				curIdx++;
			}
		}
		return -1;
	}
	
	final void showSelectNumberMode() {
		mode = NumberChoiceMode.SELECT_NUMBER;
		getNumberButton.setText("Get Number");
		selectionLayout.setVisibility(View.VISIBLE);

		suggestedLayout.setVisibility(View.GONE);
		commonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires a non-null chosenNumber and session; the button handler checks both before any path
	 * reaches here.
	 */
	final void grabNumber() {
	    final long diff = System.currentTimeMillis() - startTime;
	    final AppSettings set = AppSettings.instance;
		
		// The elapsed time since onCreate is stored in settings, then read back from there and
		// sent with the request.
		set.setRegNumberGrab(diff);
		final AccountSession session = ElderixApplication.getXmppService().getSipWorld();

		final PhoneNumberBlock svc = session.host
				.getService(PhoneNumberBlock.class);
		
		UserSettings.instance.clearDirty();
		
		// This progress stays up until ciListener runs or onError dismisses it.
		showProgress();
		final String numberId = chosenNumber.getRawNumber();
		UserSettings.instance.getTktnId();
		svc.requestPhoneNumber(numberId,
				accepted911, accept911Time, grabRequested, requestTime, grabTime, set.getRegNumberGrab(),
				new RegistrationListener() {
			
			@Override
			public void onSuccess(RegistrationResult result) {
				chosenNumber.getAreaCode();
				AnalyticsTracker.instance
						.trackSipRegistration("grabbed");
				EventTracker2.instance.track(AmazonLoginChooseNumber.this,
						"grab-success");
				set.setNumberSelectionTime(System.currentTimeMillis());
				
				// Progress is left showing here; the congratulations screen waits for the next
				// "CI-changed" event.
				congratsPending = true;
			}

			@Override
			public void onError(RegistrationResult result) {
				chosenNumber.getAreaCode();
				AnalyticsTracker.instance.trackSipRegistration("grab-error");
				EventTracker2.instance.track(AmazonLoginChooseNumber.this, "grab-error");
				String errorMsg = result.getString("SipRegBlock.reason");
				final String errorCode = result
						.getString("SipRegBlock.errorCode");
				
				updateEmptyViewText();

				dismissProgress();
				// "no-numbers" opens a retry dialog that cannot be cancelled, so the user must
				// press OK.
				if (StringUtils.areEqual(errorCode, "no-numbers")) {
					if (areaCodeGiven) {
						noNumberRetries++;
					}
					// show retry dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AmazonLoginChooseNumber.this);
					final int msgId = !areaCodeGiven ? R.string.auto_number_not_available
							: R.string.number_not_available;
					builder.setMessage(msgId)
							.setCancelable(false)
							.setTitle(R.string.number_oops);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {

									// Without an area code, OK always re-requests the default
									// numbers. With one, only failures 3, 6, 9 and so on
									// re-request, using the field text, which becomes an initial
									// request when the field is empty.
									if (((noNumberRetries % 3) == 0)
											|| !areaCodeGiven) {
										if (!areaCodeGiven) {
											AnalyticsTracker.instance
													.trackSipRegistration("def-phones-reget");
											requestPhoneNumbers(null);
										} else {
											AnalyticsTracker.instance
													.trackSipRegistration("spc-phones-reget");
											requestPhoneNumbers(areaCodeField
													.getText().toString());
										}
									}
								}
							});

					builder.create().show();
				} else if (!StringUtils.isEmpty(errorMsg)) {
					showError(errorMsg);
				} else {
					// This branch runs only when errorCode is not "no-numbers", so the generic
					// message is always shown here.
					if (!(StringUtils.areEqual(errorCode, "no-numbers")
							&& (areaCodeField.getText().length() == 0) && !areaCodeGiven)) {
						showError(getString(R.string.numbers_not_available2));
					}
				}
				
				// Any numbers in the error reply replace the list, and the list is rebuilt with
				// autofill allowed.
				phones.clear();
				if (result.get("SipRegBlock.phonesList") != null) {
					phones.addAll((List<PhoneEntry>) result
							.get("SipRegBlock.phonesList"));
				}

				onPhonesLoaded(null);
			}
		});
	}

	/**
	 * stripSeparators keeps digits and the plus sign. For example, "+1 (415) 555-0100" becomes
	 * "+14155550100", then "4155550100" after the country prefix is dropped, then "415". Three or
	 * fewer remaining digits give "". The input must not be empty after stripping, because
	 * charAt(0) is read.
	 */
	private static String extractAreaCode(final String number) {
		String code = PhoneNumberUtils.stripSeparators(number);
		if (code.startsWith("+1") ) {
		    code = code.substring(2).trim();
		}  else if ( code.charAt(0) == '1' ) {
		    code = code.substring(1).trim();
		}
		if (code.length() > 3) {
			final String areaCode = code.substring(0, 3);
			return areaCode;
		} else {
			return "";
		}
	}
	
	private final BroadcastReceiver onlineReceiver2 = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Only the XMPP online action leads to a reload; any other action is ignored.
			if (!StringUtils.areEqual(action, "com.elderix.service.xmpp.ONLINE")) {
				return;
			}

			loadInitialNumbers();
		}
	};

}

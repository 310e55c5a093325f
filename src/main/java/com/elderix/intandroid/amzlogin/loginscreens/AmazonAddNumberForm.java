/*
 * Runs a two-step phone verification screen: the user enters a number, a PhoneNumberBlock service
 * is asked to send a code, and the screen then switches to a code field whose value is sent back
 * to the same service. setCodeEntryMode toggles between the number view and the code view. Each
 * server reply arrives through a RegistrationListener callback that updates infoText, codeLength
 * and the error display. A "reg_flow" intent extra sets regFlow, which changes the texts shown and
 * makes every exit (skip, back, success) open the main tabs before the activity finishes.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import unnamed.AnalyticsTracker;
import unnamed.AppFlags;
import unnamed.AppFont;
import unnamed.ConnectivityBanner;
import unnamed.DialogBuilders;
import unnamed.PhoneLengthWatcher;
import unnamed.PhoneNumber2;
import unnamed.PhoneNumberBlock;
import unnamed.PhoneNumberFormatWatcher;
import unnamed.NameFormatter;
import unnamed.RegistrationListener;
import unnamed.RegistrationResult;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonAddNumberForm extends AmazonLoginBaseActivity {

	static final Logger LOG = LoggerFactory.getLogger(AmazonLoginRegForm.class);

	private Button verifyButton;
	private Button doneButton;

	private EditText phoneNumberField;
	TextView infoText;
	private EditText codeField;
	private TextView wrongNumberLink;
	/**
	 * Expected code length; it starts at 4 and is replaced only when a successful send reply
	 * carries a "length" value.
	 */
	public int codeLength = 4;
	/**
	 * Set only to true, from the "reg_flow" extra; no shown code sets it back to false, so once on
	 * it stays on for this activity.
	 */
	boolean regFlow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amz_add_number_form);
		DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary), null);

		verifyButton = (Button) findViewById(R.id.verify_button);
		doneButton = (Button) findViewById(R.id.done_button);
		phoneNumberField = (EditText) findViewById(R.id.phone_number);
		codeField = (EditText) findViewById(R.id.verification_code);
		infoText = (TextView) findViewById(R.id.info_text);
		wrongNumberLink = (TextView) findViewById(R.id.wrong_number);
		wrongNumberLink.setTypeface(AppFont.ubuntuRegular.getTypeface(this));

		// Exactly one formatter is attached to the number field: the platform's own watcher when
		// the flag is set, otherwise the app's PhoneNumberFormatWatcher.
		if (AppFlags.useSystemPhoneFormatter) {
			phoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		} else {
			PhoneNumberFormatWatcher listener = new PhoneNumberFormatWatcher(this);
			phoneNumberField.addTextChangedListener(listener);
		}

		codeField.addTextChangedListener(new PhoneLengthWatcher(this));

		// This must run before the number is prefilled below, because setCodeEntryMode clears both
		// fields and would wipe the prefilled text.
		setCodeEntryMode(false);

		Intent phoneIntent = getIntent();
		if (phoneIntent != null) {
			boolean reg = phoneIntent.getBooleanExtra("reg_flow", false);
			if (reg == true) {
				regFlow = true;
			}
		}
		// In the registration flow the info text comes from an HTML string resource; otherwise the
		// server's verify-number text is shown and the field is prefilled with the stored custom
		// device id, formatted for display.
		if (regFlow) {
			infoText.setText(Html.fromHtml(getResources().getString(R.string.reg_flow_ff_info)));
		} else {
			infoText.setText(ServerConfig.INSTANCE.getVerifyNumberText());
			String s1 = UserSettings.instance.getCustomDeviceId();
			String s2 = NameFormatter.formatForDisplay(s1, false, true);
			phoneNumberField.setText(s2);
		}

		AnalyticsTracker.instance.trackSipRegistration("add_phone_number");

		if (regFlow) {
			verifyButton.setText(getResources().getString(R.string.find_friends));
		} else {
			verifyButton.setText(getString(R.string.form_login_verify));
		}
		verifyButton.setTypeface(AppFont.semibold.getTypeface(this));
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.instance.trackSipRegistration("add_ph_phone");
				String number = getPhoneNumberField().getText().toString();
				// An empty field only shows a toast and returns, so no request is sent and no
				// progress indicator is left showing.
				if (StringUtils.isEmpty(number)) {
					ElderixApplication.showToast(getString(R.string.phone_number_empty), Toast.LENGTH_SHORT);
					return;
				}

				final String alertNum = getString(R.string.cant_verify_number);
				ConnectivityBanner.alertShown();
				// The service is looked up again on every click rather than kept in a field.
				PhoneNumberBlock phoneNumberBlock = ElderixApplication.getXmppService().getSipWorld().host.getService(PhoneNumberBlock.class);
				showProgress();
				final PhoneNumber2 phoneRequest = new PhoneNumber2(number);

				phoneNumberBlock.verifyPhone(phoneRequest.number, new RegistrationListener() {
					@Override
					public final void onSuccess(RegistrationResult result) {
						AnalyticsTracker.instance.trackSipRegistration("add_ph_sent");
						dismissProgress();
						setCodeEntryMode(true);
						infoText.setText("");

						String digits = NameFormatter.formatForDisplay(phoneRequest.number, false, true);
						// The "length" value is cast to Integer; if the reply has no such value,
						// the previous codeLength (4 on first use) is kept.
						Object codeLenObject = result.get("length");
						if (codeLenObject != null) {
							codeLength = (Integer) codeLenObject;
						}
						String localeString = ServerConfig.INSTANCE.getVerifyCodeText();
						// The "{phone}" placeholder in the server text is replaced by the
						// formatted number that was sent.
						String holderText = localeString.replace("{phone}", digits);
						infoText.setText(holderText);
					}

					@Override
					public final void onError(RegistrationResult result) {
						AnalyticsTracker.instance.trackSipRegistration("add_ph_badph");
						dismissProgress();
						String backupString = getResources().getString(R.string.verification_code_send_error);
						String reason = result.getString("SipRegBlock.reason");
						String errorCode = result.getString("SipRegBlock.errorCode");

						// If the reply lacks either a reason or an error code, the generic local
						// message is shown and nothing is logged.
						if (StringUtils.isBlank(reason) || StringUtils.isBlank(errorCode)) {
							showError(backupString);
							return;
						}

						AmazonAddNumberForm.LOG.error("verifyCode: reason={}, errorCode={}", reason, errorCode);
						// The "in-maintenance" code is mapped to a localized message; for any
						// other code the server's reason text is shown as it is.
						if (errorCode.equals("in-maintenance")) {
							showError(getString(R.string.registrar_under_maintenance));
						} else {
							showError(reason);
						}
					}
				});
			}
		});

		doneButton.setTypeface(AppFont.semibold.getTypeface(this));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.instance.trackSipRegistration("add_ph_code");
				String code = getCodeField().getText().toString();
				// An empty code shows a toast and makes no request; otherwise verifyCode is called
				// with this activity as the form.
				if (StringUtils.isEmpty(code)) {
					ElderixApplication.showToast(getString(R.string.invalid_verfication_code), Toast.LENGTH_SHORT);
					return;
				}

				final String alertStr = getString(R.string.cant_verify_code);
				ConnectivityBanner.alertShown();
				verifyCode(AmazonAddNumberForm.this, code);
			}
		});

		wrongNumberLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.instance.trackSipRegistration("add_ph_other");
				// Going back to number entry also clears the typed code, and the number field
				// starts out empty.
				setCodeEntryMode(false);
				infoText.setText(ServerConfig.INSTANCE.getVerifyNumberText());
			}
		});

		// In the registration flow, skipping opens the main tabs before finishing; otherwise the
		// activity just closes.
		showCloseButton("Skip", new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackSipRegistration("ff_skip");
				if (regFlow) {
					ElderixApplication.startTabsMain(AmazonAddNumberForm.this);
				}
				finish();
			}
		});

		Intent i = getIntent();
		handleIntent(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * Called from onCreate and onNewIntent; it can turn regFlow on but never off, and it always
	 * hides the progress indicator.
	 */
	private void handleIntent(Intent i) {
		if (i != null) {
			boolean reg = i.getBooleanExtra("reg_flow", false);
			if (reg == true) {
				regFlow = true;
			}
		}
		dismissProgress();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final String getTitleText() {
		Intent phoneIntent = getIntent();
		if (phoneIntent != null) {
			boolean reg = phoneIntent.getBooleanExtra("reg_flow", false);
			if (reg == true) {
				regFlow = true;
			}
		}
		return regFlow ? getString(R.string.form_find_friends_title) : getString(R.string.form_add_number_default_title);
	}

	@Override
	public void onBackPressed() {
		AnalyticsTracker.instance.trackSipRegistration("ff_skip");
		if (regFlow) {
			ElderixApplication.startTabsMain(AmazonAddNumberForm.this);
		}
		finish();
	}

	public EditText getPhoneNumberField() {
		return phoneNumberField;
	}

	public EditText getCodeField() {
		return codeField;
	}

	/**
	 * Each call clears the error and both fields, shows one of the two field and button groups,
	 * hides the other, and moves focus to the field that is shown.
	 */
	private void setCodeEntryMode(Boolean changeView) {
		showError((String) null);
		this.phoneNumberField.setText("");
		this.codeField.setText("");

		if (changeView) {
			this.phoneNumberField.setVisibility(View.GONE);
			this.codeField.setVisibility(View.VISIBLE);
			this.verifyButton.setVisibility(View.GONE);
			this.doneButton.setVisibility(View.VISIBLE);
			this.wrongNumberLink.setVisibility(View.VISIBLE);
			this.codeField.requestFocus();
		} else {
			this.phoneNumberField.setVisibility(View.VISIBLE);
			this.codeField.setVisibility(View.GONE);
			this.verifyButton.setVisibility(View.VISIBLE);
			this.doneButton.setVisibility(View.GONE);
			this.wrongNumberLink.setVisibility(View.GONE);
			this.phoneNumberField.requestFocus();
		}
	}

	/**
	 * Sends the code to the same PhoneNumberBlock service; the progress indicator is shown on the
	 * given form and hidden in both callbacks.
	 */
	public void verifyCode(final AmazonAddNumberForm form, String code) {
		final PhoneNumberBlock phoneNumberBlock = ElderixApplication.getXmppService().getSipWorld().host.getService(PhoneNumberBlock.class);

		form.showProgress();
		phoneNumberBlock.verifyCode(code, new RegistrationListener() {
			@Override
			public final void onSuccess(RegistrationResult result) {
				AnalyticsTracker.instance.trackSipRegistration("add_ph_done");
				form.dismissProgress();
				infoText.setText(getString(R.string.success));
				if (regFlow) {
					ElderixApplication.startTabsMain(form);
					finish();
				} else {
					ElderixApplication.getXmppService();

					finish();
				}
			}

			@Override
			public final void onError(RegistrationResult result) {
				AnalyticsTracker.instance.trackSipRegistration("add_ph_badc");
				form.dismissProgress();
				getPhoneNumberField().setText("");
				String backupString = getString(R.string.verification_code_wrong);
				String reason = result.getString("SipRegBlock.reason");
				String errorCode = result.getString("SipRegBlock.errorCode");

				if (StringUtils.isBlank(reason) || StringUtils.isBlank(errorCode)) {
					showError(backupString);
					return;
				}

				LOG.error("verifyCode: reason={}, errorCode={}", reason, errorCode);
				if (errorCode.equals("in-maintenance")) {
					showError(getString(R.string.registrar_under_maintenance));
				} else {
					showError(reason);
				}
			}
		});
	}
}

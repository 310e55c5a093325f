/*
 * Screen shown while the account's email address is unconfirmed, in one of two modes chosen by the
 * "reg_flow" intent extra. In the registration mode it shows server-configured confirmation texts
 * and a resend link, and in the other mode it shows one message with clickable links. From either
 * mode the user can open a mail client, resend the confirmation, or submit a new address through
 * PhoneNumberBlock. Outside the registration flow, going offline or a connection status event
 * closes the screen. Inside it, email validation, noticed in onResume or on a "CI-changed"
 * settings event, calls continueLoginFlow, which routes to the next registration step. Listeners
 * added in onCreate or during an email change are removed in onDestroy.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.bwiap.BWIAPDialog;

import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.BunchListener;
import unnamed.ConnectionEvent;
import unnamed.DialogBuilders;
import unnamed.PhoneNumberBlock;
import unnamed.PurchaseMode;
import unnamed.RegistrationListener;
import unnamed.RegistrationResult;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UserSettings;
import unnamed.XmppConnection;

/**
 * Also acts as the BunchListener for "xmpp-status-changed" on the connection stored in
 * statusListener.
 */
public class InactiveUnconfirmedScreen extends AmazonLoginBaseActivity implements BunchListener {
	TextView confirmedEmailView;
	TextView confirmEmailMessageView;
	TextView resendConfirmEmailView;
	private TextView changeEmailView;
	EditText newEmailField;

	/**
	 * Connection this activity is currently registered on, or null. It is kept so the registration
	 * can be removed before registering again and in onDestroy.
	 */
	XmppConnection statusListener = null;
	/**
	 * True while a changeEmail request is pending; both callbacks reset it. The submit button
	 * ignores taps while it is set.
	 */
	boolean emailChangeInProgress = false;
	/**
	 * Controls the layout, back-press handling, whether offline or status events close the screen,
	 * and whether continueLoginFlow routes anywhere. Set from the "reg_flow" extra, and cleared by
	 * a handled tkti view intent.
	 */
	boolean inRegistrationFlow = false;
	/**
	 * Ensures AmazonLoginChooseNumber is started at most once per instance of this screen.
	 */
	private boolean chooseNumberLaunched = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_unconfirmed_inactive);
		DialogBuilders.applyTypeface(this, this.findViewById(android.R.id.primary), null);
		// Fallback substituted for {email} when there is no service, session or login; otherwise
		// the login's username is shown.
		String userEmail = "your email";
		if (null != ElderixApplication.getXmppService()) {
			AccountSession session = ElderixApplication.getXmppService().getSipWorld();
			if (null != session) {
				if (null != session.login) {
					userEmail = session.login.getUsername();
				}
			}
		}
		confirmedEmailView = findViewById(R.id.confirmed_email);
		confirmEmailMessageView = findViewById(R.id.confirm_email_message);
		resendConfirmEmailView = findViewById(R.id.resend_confirm_email);
		Intent intent = getIntent();
		if(null!=intent && intent.getBooleanExtra("reg_flow", false)){
			inRegistrationFlow = true;
			String confirmEmail = ServerConfig.INSTANCE.getConfirmEmail();
			String confirmEmailMessage = ServerConfig.INSTANCE.getConfirmEmailMessageConfirm();
			confirmEmail = confirmEmail.replace("{email}", userEmail);
			confirmedEmailView.setText(Html.fromHtml(confirmEmail));
			confirmEmailMessageView.setText(Html.fromHtml(confirmEmailMessage));
			resendConfirmEmailView.setTypeface(AppFont.bold.getTypeface(this));
			String rt = getResources().getString(R.string.reg_resend_confirmation_email);
			resendConfirmEmailView.setText(Html.fromHtml(rt));
		}else{
			inRegistrationFlow = false;
			confirmedEmailView.setVisibility(View.GONE);
			resendConfirmEmailView.setVisibility(View.GONE);
			// Makes anchors in the HTML message text respond to taps.
			confirmEmailMessageView.setMovementMethod(LinkMovementMethod.getInstance());
			String rt = getResources().getString(R.string.inactive_unconfirmed_text);
			rt = rt.replace("{email}", userEmail);
			confirmEmailMessageView.setText(Html.fromHtml(rt));
		}
		// A tap anywhere on the message opens a mail client.
		confirmEmailMessageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AmazonLoginCongratulations.openEmailClient(InactiveUnconfirmedScreen.this);	
			}
		});
		resendConfirmEmailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resendConfirmationEmail();
			}
		});
		changeEmailView = findViewById(R.id.change_email);
		changeEmailView.setTypeface(AppFont.bold.getTypeface(this));
		String txt = getResources().getString(R.string.reg_change_account_email);
		changeEmailView.setText(Html.fromHtml(txt));
		changeEmailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 showEnterEmailGroup();
			}
		});
		Button submitEmailButton = findViewById(R.id.submit_email);
		newEmailField = findViewById(R.id.new_email);
		TextView cancelNewEmailView = findViewById(R.id.cancel_new_email);
		cancelNewEmailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewGroup grp = findViewById(R.id.enter_email_group);
				grp.setVisibility(View.GONE);
			}
		});
		submitEmailButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!emailChangeInProgress){
					// Clears any earlier error before the new address is validated.
					showError((String)null);
					final String newEmail = newEmailField.getText().toString();
					if(!AmazonLoginRegForm.isValidEmail(newEmail)){
						showError(getString(R.string.wrong_email_address));
					}
					else{
						// With no service or no session, a failure dialog is shown and no request
						// is sent.
						if(null == ElderixApplication.getXmppService() || null == ElderixApplication.getXmppService().getSipWorld()){
							AlertDialog.Builder builder = new AlertDialog.Builder(InactiveUnconfirmedScreen.this);
							builder.setMessage(getString(R.string.email_change_fail)).setCancelable(true);							
							builder.setPositiveButton(R.string.ok, null);
							AlertDialog alert = builder.create();
							alert.show();
						}
						else{
							final AccountSession accountSession = ElderixApplication.getXmppService().getSipWorld();
							final PhoneNumberBlock pnb = accountSession.host.getService(PhoneNumberBlock.class);
							// The flag and progress are set before the request, so further taps
							// are ignored until a callback runs.
							emailChangeInProgress = true;
							showProgress();
							// Drops any registration on an earlier connection before registering
							// on the current one, so this activity is never registered on two
							// connections at once.
							if(null != statusListener){
								statusListener.removeListener(InactiveUnconfirmedScreen.this);
								statusListener = null;
							}
							statusListener = accountSession.host.getConnection();
							statusListener.addListener("xmpp-status-changed", InactiveUnconfirmedScreen.this);
							pnb.changeEmail(newEmail, new RegistrationListener() {
								
								@Override
								public void onSuccess(RegistrationResult result) {
									dismissProgress();
									emailChangeInProgress = false;
									// Persists the local account record under the new email, then
									// copies the login's email into the connection config.
									AccountManager2.INSTANCE.updateSipAccount(accountSession.login.getUsername(), newEmail);
									AccountManager2.INSTANCE.save();
									accountSession.host.getConnection().config.email = accountSession.login.getEmail();
									ViewGroup grp = findViewById(R.id.enter_email_group);
									grp.setVisibility(View.GONE);
									// Rebuilds the same texts as onCreate, in the current mode,
									// using the username now held by the session.
									String userEmail = "your email";
									if (null != ElderixApplication.getXmppService()) {
										AccountSession session = ElderixApplication.getXmppService().getSipWorld();
										if (null != session) {
											if (null != session.login) {
												userEmail = session.login.getUsername();
											}
										}
									}
									String confirmEmail, confirmEmailMessage, txt;
									confirmedEmailView = findViewById(R.id.confirmed_email);
									confirmEmailMessageView = findViewById(R.id.confirm_email_message);
									resendConfirmEmailView = findViewById(R.id.resend_confirm_email);
									if(inRegistrationFlow){
										confirmEmail = ServerConfig.INSTANCE.getConfirmEmail();
										confirmEmailMessage = ServerConfig.INSTANCE.getConfirmEmailMessageConfirm();
										confirmEmail = confirmEmail.replace("{email}", userEmail);
										confirmedEmailView.setText(Html.fromHtml(confirmEmail));
										confirmEmailMessageView.setText(Html.fromHtml(confirmEmailMessage));
										resendConfirmEmailView.setTypeface(AppFont.bold.getTypeface(InactiveUnconfirmedScreen.this));
										txt = getResources().getString(R.string.reg_resend_confirmation_email);
										resendConfirmEmailView.setText(Html.fromHtml(txt));
									}else{
										confirmedEmailView.setVisibility(View.GONE);
										resendConfirmEmailView.setVisibility(View.GONE);
										confirmEmailMessageView.setMovementMethod(LinkMovementMethod.getInstance());
										txt = getResources().getString(R.string.inactive_unconfirmed_text);
										txt = txt.replace("{email}", userEmail);
										confirmEmailMessageView.setText(Html.fromHtml(txt));
									}
								}
								
								@Override
								public void onError(RegistrationResult result) {
									dismissProgress();
									emailChangeInProgress = false;
									// The server's "error" field is appended to the message, e.g.
									// "Failed to initiate email change: taken".
									showError("Failed to initiate email change: "+result.getString("error"));
									showSupportText();
								}
							});
						}
					}
				}
			}
		});
		// Runs the launching intent through the same deep-link handling as later intents, after
		// all views and listeners are in place, because it may show the entry group or start a
		// resend.
		if(null!=intent){
			onNewIntent(intent);
		}
		// These two registrations are paired with the removals in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elderix.service.xmpp.OFFLINE");        
		registerReceiver(offlineReceiver, filter);
		UserSettings.instance.addListener("CI-changed", ciChangedListener);
	}

	@Override
 	protected void onResume(){
 		super.onResume();
 		// Proceeds only when the email no longer counts as unvalidated and the screen belongs to
 		// the registration flow.
 		if (!UserSettings.instance.isEmailNotValidated()) {
			if (inRegistrationFlow) {
				continueLoginFlow();
			}
		}
 	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Removes this activity from the connection's listener list, and clears the field so the
		// connection is not held after destruction.
		if(null!=statusListener){
			statusListener.removeListener(this);
			statusListener=null;
		}
		unregisterReceiver(offlineReceiver);
		UserSettings.instance.removeListener("CI-changed", ciChangedListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only ACTION_VIEW intents with the "tkti" scheme are handled; anything else leaves the
		// screen unchanged.
		String action = intent.getAction();
		Uri uri = intent.getData();
		if(!StringUtils.areEqual(action, Intent.ACTION_VIEW) || !StringUtils.areEqual(uri.getScheme(), "tkti")){
			return ;
		}
		// A handled deep link switches to the non-registration mode. The host then picks the
		// action: "enter_new_email" or "resend_confirmation"; any other host only clears the flag.
		inRegistrationFlow = false;
		if(StringUtils.areEqual(uri.getHost(), "enter_new_email")){
			showEnterEmailGroup();
		}else if(StringUtils.areEqual(uri.getHost(), "resend_confirmation")){
			resendConfirmationEmail();
		}
		
	}

	/**
	 * The entry group is hidden again by the cancel link and after a successful change.
	 */
	final void showEnterEmailGroup(){
		ViewGroup grp = findViewById(R.id.enter_email_group);
		grp.setVisibility(View.VISIBLE);
	}
	/**
	 * Both a missing service and a missing session give the same no_connectivity toast without
	 * contacting the server.
	 */
	final void resendConfirmationEmail(){
		if(null == ElderixApplication.getXmppService()){
			ElderixApplication.showToast(getString(R.string.no_connectivity), Toast.LENGTH_SHORT);
		}else{
			final AccountSession accountSession = ElderixApplication.getXmppService().getSipWorld();
			if(null == accountSession){
				ElderixApplication.showToast(getString(R.string.no_connectivity), Toast.LENGTH_SHORT);
			}else{
				final PhoneNumberBlock pnb = accountSession.host.getService(PhoneNumberBlock.class);
				UserSettings.instance.getTktnId();
				pnb.resendEmail(new RegistrationListener() {
					
					@Override
					public void onSuccess(RegistrationResult result) {
						ElderixApplication.showToast(getString(R.string.email_sent), Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onError(RegistrationResult result) {
						// On failure, the support text and an error message are shown, and the
						// screen stays open.
						showSupportText();
						showError(getString(R.string.email_send_failure));
					}
				});
			}
		}
	}
	@Override
	public final void onEvent(String name, ConnectionEvent params) {
		if(!inRegistrationFlow){
			finish();
		}
	}
	@Override
	protected final String getTitleText() {
		return getString(R.string.email_confirmation_title);
	}
	@Override
	protected final boolean allowBackPress() {
		// Back is blocked during the registration flow so the user cannot leave before confirming.
		return !inRegistrationFlow;
	}

	/**
	 * Outside the registration flow, this only finishes the screen. Inside it, with no device id:
	 * if the user is buying a phone, the purchase dialog is launched with a Runnable that shows
	 * buy_phone_open_error; otherwise choose-number is started once. With a device id, US users go
	 * to AmazonAddNumberForm in registration mode, and others go to the main tabs.
	 */
	final void continueLoginFlow(){
		//Check Buy or Choose Phone;
		if(inRegistrationFlow){
			if(UserSettings.instance.isBuyingPhone() && StringUtils.isEmpty(UserSettings.instance.getDeviceId())){
				BWIAPDialog.launch(this, PurchaseMode.MODE_BUY_PHONE, new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(InactiveUnconfirmedScreen.this);
						builder.setMessage(getString(R.string.buy_phone_open_error));								
						builder.setPositiveButton(R.string.ok, null);
						AlertDialog alert = builder.create();
						alert.show();					
					}
				});
			}else if(!chooseNumberLaunched && StringUtils.isEmpty(UserSettings.instance.getDeviceId())){
				//Do not launch Choose Number if already launched once
				chooseNumberLaunched = true;
				startActivity(new Intent(InactiveUnconfirmedScreen.this, AmazonLoginChooseNumber.class));
			}else{
				// An empty device id reaches this point only when choose-number was already
				// started and the user is not buying a phone. Returning here keeps the screen open
				// instead of finishing it.
				if(StringUtils.isEmpty(UserSettings.instance.getDeviceId())){
					return;
				}

				if(AppSettings.instance.isCountryUs()){
					Intent i = new Intent(InactiveUnconfirmedScreen.this, AmazonAddNumberForm.class);
					i.putExtra("reg_flow", true);
					startActivity(i);
				}else{
					ElderixApplication.startTabsMain(this);
				}
			}
		}
		finish();
	}

	/**
	 * Registered in onCreate for the xmpp OFFLINE action.
	 */
	private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Leave this screen when going offline, unless in the registration flow
			if(!inRegistrationFlow){
				finish();
			}
		}
	};
	/**
	 * Continues once the account is flagged as a new one and its main contact is validated.
	 * continueLoginFlow finishes the screen even outside the registration flow.
	 */
	private final BunchListener<UserSettings> ciChangedListener = new BunchListener<UserSettings>() {

        @Override
        public final void onEvent(String event, ConnectionEvent ev) {
            AppSettings appSettings = AppSettings.instance;
            if (appSettings.isNewTktnAccount() && UserSettings.instance.isMainValidated()) {
                continueLoginFlow();
            }
        }
    };
}

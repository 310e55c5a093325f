/*
 * Runs the sign-in screen, offering an email/password form, a Facebook login fragment or both,
 * depending on the first SipElderix account that AccountManager2 holds. The login button writes
 * the typed credentials into the current SIP world's account, or into a new dirty account when
 * there is none. It then removes every world returned by getGoogleWorlds, saves the accounts and
 * calls resetLoginState, which shows progress and starts the worlds in the background. Success
 * arrives as the XMPP ONLINE broadcast, which opens the main tabs and finishes this screen.
 * handleLoginIntent runs from onCreate and from onNewIntent for anything that is not a tkti: view
 * link; it shows failure text and prefills the fields.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.login.NewAccount;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.List;

import unnamed.Account2;
import unnamed.AccountInfoImpl;
import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.AccountType;
import unnamed.AnalyticsTracker;
import unnamed.AppFont;
import unnamed.Callback2;
import unnamed.DialogBuilders;
import unnamed.FacebookManager;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UiThreads;
import unnamed.UserProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-in screen offering email/password login, Facebook login, or both, chosen by the state of
 * the stored SipElderix account. It closes itself once the XMPP service broadcasts that it is
 * online.
 */
public class AmazonLoginForm extends AmazonLoginBaseActivity implements Callback2 {

    static final Logger log2 = LoggerFactory.getLogger(AmazonLoginForm.class);

    private TextView resetPasswordView;
    private TextView registerView;
    private TextView failureText;
    EditText emailField;
    EditText passwordField;
    private Button loginButton;
    private LinearLayout formGroup;
    private FacebookLoginFragment facebookFragment;
    private boolean fromOldAccount = false;
    /**
     * Set from the "FAILED" extra in handleLoginIntent. It is cleared by the ONLINE broadcast, by
     * a successful intent and by resetLoginState.
     */
    boolean loginFailed = false;
    private TextView orText;
    /**
     * Both flags start true and are overwritten in onCreate from the stored SipElderix account.
     */
    private boolean showFacebookLogin = true;
    private boolean showSipLogin = true;

    /**
     * Registered in onCreate for "com.elderix.service.xmpp.ONLINE" and unregistered in onDestroy.
     * It hides any progress shown by resetLoginState before it leaves for the main tabs.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            dismissProgress();
            loginFailed = false;
            ElderixApplication.startTabsMain(AmazonLoginForm.this);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amz_login_form);

        DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary), null);

        formGroup = (LinearLayout)findViewById(R.id.alf_group);

        loginButton = (Button) findViewById(R.id.alf_login);
        loginButton.setTypeface(AppFont.semibold.getTypeface(this));
        emailField = (EditText) findViewById(R.id.alf_email);
        passwordField = (EditText)findViewById(R.id.alf_password);
        failureText = (TextView) findViewById(R.id.alf_failure_text);
        registerView = (TextView)findViewById(R.id.register_instead);
        registerView.setText(R.string.sign_up);
        
        failureText.setText(R.string.form_login_default_text);
        orText = (TextView)findViewById(R.id.or);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbRegisterClicked();
            }
        });

        resetPasswordView = (TextView)findViewById(R.id.reset_passwd);
        resetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());

        // The server-supplied message is rendered as HTML with clickable links, and the view is
        // hidden when the message is empty.
        String resetPasswdMessage = ServerConfig.INSTANCE.getResetPasswdMessage();
        resetPasswordView.setText(Html.fromHtml(resetPasswdMessage));
        if(ServerConfig.INSTANCE.getResetPasswdMessage().length() > 0){
        	resetPasswordView.setVisibility(View.VISIBLE);
        }else{
        	resetPasswordView.setVisibility(View.GONE);
        }
        
        // The fb stuff starts here
        final List<Account2> accounts = AccountManager2.INSTANCE.getAccounts();
        // Only the first SipElderix account counts. With none found, both login kinds are
        // offered.
        Account2 tktnAccount = null;
        for (Account2 acc : accounts) {
            if (acc.getType() == AccountType.SipElderix) {
                tktnAccount = acc;
                break;
            }
        }

        // Dirty account: both kinds are shown. Clean account with a contact: Facebook only. Clean
        // account without a contact: the form only. For example, an account saved dirty by the
        // login button below gets both kinds on the next launch.
        if (tktnAccount != null) {
            if (tktnAccount.isDirty()) {
                showFacebookLogin = true;
                showSipLogin = true;
            } else if (tktnAccount.hasContact()) {
                showFacebookLogin = true;
                showSipLogin = false;
            } else /*no-contact*/if (! tktnAccount.hasContact() ) {
                showFacebookLogin = false;
                showSipLogin = true;
            }
        } else {
            showFacebookLogin = true;
            showSipLogin = true;
        }

        // The "or" divider only makes sense between two visible login kinds.
        if (showFacebookLogin && showSipLogin)
            orText.setVisibility(View.VISIBLE);
        else
            orText.setVisibility(View.GONE);

        if(showFacebookLogin) 
        {
        	// On first creation the fragment is added. After recreation the fragment manager
        	// restores it into fb_container, so it is looked up instead of being added a second
        	// time.
        	if (savedInstanceState == null) {
        		facebookFragment = new FacebookLoginFragment();
        		final Bundle bundle = new Bundle();
        		bundle.putInt("sign_in_or_up", FacebookLoginFragment.signInMode);
        		facebookFragment.setArguments(bundle);
        		getSupportFragmentManager().beginTransaction().add(R.id.fb_container, facebookFragment).commit();
        	} else {
        		facebookFragment = (FacebookLoginFragment) getSupportFragmentManager().findFragmentById(R.id.fb_container);
        	}
        	formGroup.setVisibility(View.INVISIBLE);
        }
        
        // This decides the form's final visibility, overriding the INVISIBLE set above. INVISIBLE
        // keeps the form's space in the layout, while GONE would not.
        if(showSipLogin)
        {
        	formGroup.setVisibility(View.VISIBLE);
        }else{
        	formGroup.setVisibility(View.INVISIBLE);
        }

        // It must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(loginReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
		AnalyticsTracker.instance.trackSipRegistration("login");
        
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String amzUserName = emailField.getText().toString();
                final String amzPassword = passwordField.getText().toString();
                
                // Either blank field stops here with a toast, before any account is created or
                // changed.
                if (StringUtils.isBlank(amzUserName) || StringUtils.isBlank(amzPassword)){
                	ElderixApplication.showToast("Empty email or password. Please enter email and password.", Toast.LENGTH_SHORT);
                	return;
                }
                
                XmppService service = ElderixApplication.getXmppService();
                // Without a running XMPP service the click does nothing and shows no message.
                if (service == null) return;
                final AccountSession baseAi1 = service.getSipWorld();
                final Account2 account = (baseAi1 != null) ? baseAi1.login: null;
                // With no login on the SIP world, a new account is added and marked dirty.
                // Otherwise the existing login account is updated in place and its fingerprint is
                // cleared.
                if (account == null) {
                    final Account2 ai = new AccountInfoImpl(amzUserName, amzPassword);
                    ai.setDirty(true);
                    AccountManager2.INSTANCE.addAccount(ai);
                } else {
                    account.setEmail(amzUserName);
                    account.setPassword(amzPassword);
                    account.setFingerprint(null);
                }
                
                final List<AccountSession> googleWorlds = service.getGoogleWorlds();
                log2.info("delete: number of google worlds : {}", googleWorlds.size());
                // Null entries are skipped. Each other world is removed with
                // removeWorldWithRestart passing false, after its user name is logged.
                for (AccountSession baseAi : googleWorlds) {
                    if (baseAi != null) {
                        final Account2 tktnAccount = baseAi.login;
                        log2.info("deleting google account for user={}", tktnAccount.getUsername());
                        service.removeWorldWithRestart(baseAi, false);
                    }
                }
                
                // Saving here persists the new or updated credentials before resetLoginState
                // starts the worlds.
                AccountManager2.INSTANCE.save();

                resetLoginState();
                // The user name typed above goes along with an empty second argument.
                ElderixApplication.ensureTktnAccount(AmazonLoginForm.this, amzUserName, "");                
            }
        });

        handleLoginIntent(getIntent());
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The authButton id may be absent from the view hierarchy, so it is only restyled when
        // found.
        Button authButton = (Button) findViewById(R.id.authButton);
        if (authButton != null) {
            authButton.setTypeface(AppFont.semibold.getTypeface(this));
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		final Uri uri = intent.getData();
		// Only tkti: view links are handled here, by host: signup_more and google_still. A tkti:
		// link with any other host is ignored, and any other intent is treated as a new login
		// intent.
		if (StringUtils.areEqual(action, Intent.ACTION_VIEW) &&
				StringUtils.areEqual(uri.getScheme(), "tkti")) {
			if (StringUtils.areEqual(uri.getHost(), "signup_more")) {
                XmppService service = ElderixApplication.getXmppService();
				if (service != null) {
					final AccountSession world = service.getSipWorld();
					// The current SIP world is dropped before the user is sent to sign up.
					if (world != null) service.removeWorld(world);
				}

				// An old-account user goes to the settings conversion screen and this screen
				// closes. Otherwise the registration form opens on top, so back returns here.
				if (fromOldAccount) {
					AnalyticsTracker.instance.trackEvent("signup", "weirdway");
					startActivity(MainSettings.convertNowIntent());
					finish();
				} else {
					final Intent regIntent = new Intent(this, AmazonLoginRegForm.class);
					startActivity(regIntent);
				}
			} else if (StringUtils.areEqual(uri.getHost(), "google_still")) {
				final Intent oldgoogle = new Intent(this, NewAccount.class);
				startActivity(oldgoogle);
				AnalyticsTracker.instance.trackEvent("gv-legacy", "clicked");
				finish();
			}
		} else {
			handleLoginIntent(intent);
		}
	}

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and any exception here is
        // ignored so super.onDestroy still runs.
        try {
            unregisterReceiver(loginReceiver);
        } catch (Exception ignore) {
        }

        super.onDestroy();
    }

    @Override
    protected final String getTitleText() {
        return "Sign In";
    }

    private void fbRegisterClicked() {
        final Intent intent = new Intent(this, AmazonLoginRegForm.class);
        startActivity(intent);
    }
    
	private void handleLoginIntent(Intent intent) {
        final String action = intent.getAction();
        // For the LOGIN action, any existing account of the tktn account type causes a toast and
        // finish(). The rest of this method still runs on that intent.
        if (StringUtils.areEqual(action, "com.elderix.intandroid.auth.LOGIN")) {
            final AccountManager am = AccountManager.get(this);
            final Account[] accounts = am.getAccountsByType(getString(R.string.tktn_google_account_type));
            if (accounts.length > 0) {
                Toast.makeText(this, "Only one account is supported", Toast.LENGTH_LONG).show();
                AmazonLoginForm.this.finish();
            }
        }

        // Opening from an old account adds a Cancel button that just closes this screen.
        if (intent.getBooleanExtra("fromold", false)) {
            fromOldAccount = true;
			showCloseButton("Cancel", new Runnable() {
				@Override
				public void run() {
                    AmazonLoginForm.this.finish();
				}
			});
        }

        dismissProgress();
        
        loginFailed = intent.getBooleanExtra("FAILED", false);
        if (loginFailed) {
            String failureReason = intent.getStringExtra("FAILURE_REASON");
            
            boolean fbLoginFailure = intent.getBooleanExtra("fb_login_fail", false);
            
            // A failure counts as a Facebook failure if the intent says so, or if the current SIP
            // world's login has a contact.
            if(fbLoginFailure) {
                log2.info("fbdebug: fb login failure;");
            } else {
                XmppService service = ElderixApplication.getXmppService();
                if(service != null) {
                    final AccountSession world = service.getSipWorld();
                    if (world != null) {
                        Account2 user = world.login;
                        if (user != null && user.hasContact()) {
                            fbLoginFailure = true;
                        }
                    }
                }
            }

            // A "not-authorized" reason becomes the server's non-existing-account message. That
            // becomes the Facebook failure message plus any declined permissions when
            // fbLoginFailure is set. Last, FAILURE_CODE "errdet" with a non-null FAILURE_MESSAGE
            // replaces everything, so reason "not-authorized", code "errdet" and message "X" shows
            // "X". Reasons not named here are shown as received.
            if (StringUtils.areEqual("not-authorized", failureReason)) {
            	failureReason = ServerConfig.INSTANCE.getNonExistingAccountMessage();

                if (fbLoginFailure){
                    failureReason = ServerConfig.INSTANCE.getFbLoginFailureMessage();

                    String fbDeclinedPermissions = intent.getStringExtra("fb_login_fail_perm");
                    // Declined permissions come from the intent first, then from FacebookManager.
                    // If neither has any, only the base message is shown.
                    if (fbDeclinedPermissions == null)
                        fbDeclinedPermissions = FacebookManager.INSTANCE.getDeclinedRequiredPermissions();
                    if (fbDeclinedPermissions != null) {
                        if (!UserProfile.INSTANCE.isVerified()) {
                            failureReason += "\n\nFacebook login failed because your account is not verified and following permissions are missing :\n" + fbDeclinedPermissions;
                        } else {
                            failureReason += "\n\nFacebook login failed because following permissions are missing :\n" + fbDeclinedPermissions;
                        }
                    }

                    log2.info("fbdebug: Calling fb delete permissions");
                    // The Facebook logout runs only in the callback after the permissions are
                    // deleted.
                    FacebookManager.INSTANCE.deletePermissions(this, new Runnable() {
                        @Override
                        public void run() {
                            FacebookManager.logout();
                        }
                    }, null);
                }

                final String code = intent.getStringExtra("FAILURE_CODE");
                final String message = intent.getStringExtra("FAILURE_MESSAGE");
                if (message != null && StringUtils.areEqual("errdet", code))
                    failureReason = message;
            } else if (StringUtils.areEqual("incorrect-authz", failureReason)) {
            	failureReason = "Incorrect username";
            } else if (StringUtils.areEqual("invalid-authzid", failureReason)) {
            	failureReason = "Incorrect username";
            }
            // The failure text is HTML, so its links are made clickable.
            failureText.setMovementMethod(LinkMovementMethod.getInstance());
            failureText.setText(Html.fromHtml(failureReason));
            failureText.setVisibility(View.VISIBLE);
            log2.error("Failed to authenticate.");
        } else {
            loginFailed = false;
            failureText.setVisibility(View.GONE);
        }

        final int worldIndex = intent.getIntExtra("world_index", -1);
        XmppService service = ElderixApplication.getXmppService();
        final AccountSession world = (worldIndex >= 0 && service != null)? service.getWorld(worldIndex): null;

        boolean passwordFocus = false;
        if (world != null) {
            final Account2 account = world.login;

            String email = account.getKey();
            int i = email.indexOf(":");
            if (i >= 0) email = email.substring(i + 1);

            emailField.setText(email, TextView.BufferType.EDITABLE);
            passwordField.setText(account.getPassword(), TextView.BufferType.EDITABLE);
            passwordFocus = true;
        } else {
            // Without a world, a non-blank USER_NAME extra prefills only the email field.
            final String userName = intent.getStringExtra("USER_NAME");
            if (!StringUtils.isBlank(userName)) {
                emailField.setText(userName, TextView.BufferType.EDITABLE);
                passwordFocus = true;
            }
        }

        // Focus goes to the password when an email was prefilled, and to the email otherwise.
        if (passwordFocus) {
        	passwordField.requestFocus();
        } else {
        	emailField.requestFocus();
        }
	}

    /**
     * This is shared by the login button and onAuthReset. It hides old failure text, shows
     * progress and starts the worlds off the UI thread. The ONLINE broadcast later dismisses the
     * progress.
     */
    final void resetLoginState() {
	    failureText.setVisibility(View.INVISIBLE);
        showProgress();
        loginFailed = false;

        UiThreads.instance.executeInBackground(new Runnable() {
            public void run() {

                final XmppService xmppService = ElderixApplication.getXmppService();

                xmppService.startWorldsAsync();
            }
        });
    }

	@Override
	public final void onAuthReset() {
		resetLoginState();
	}
}

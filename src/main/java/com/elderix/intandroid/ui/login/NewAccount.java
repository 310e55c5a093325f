/*
 * Google sign-in form used both to add an account and to edit or delete an existing one.
 * populateForm reads the intent: FAILED with FAILURE_REASON shows an error, PURPOSE fills a
 * server-supplied note, and a world_index selects an existing session whose login prefills the
 * fields and becomes the login being edited. Saving either adds a Google account or updates that
 * login in place, then shows progress and starts the service's worlds in the background; the
 * ONLINE broadcast then dismisses progress and opens the main tabs. A tkti VIEW intent arriving at
 * onNewIntent switches to the Amazon registration form instead.
 */
package com.elderix.intandroid.ui.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.Loading;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.service.XmppService;

import unnamed.Account2;
import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.ActivityThemer;
import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UiThreads;

public class NewAccount extends AmazonLoginBaseActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without the service the form can neither look up nor save accounts, so control returns
		// to Loading.
		if (ElderixApplication.getXmppService() == null) {
			startActivity(new Intent(this, Loading.class));
			finish();
			return;
		}
		final XmppService service = ElderixApplication.getXmppService();
		// Any SIP world is removed from the service on a background thread while the form is
		// built.
		if (service.getSipWorld() != null) {
			UiThreads.instance.executeInBackground(new Runnable() {
				public void run() {
					AccountSession world = service.getSipWorld();
					service.removeWorld(world);
				}
			});
		}
		ActivityThemer.lockOrientation(this);
		setContentView(R.layout.new_account);
		DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary), null);
		TextView googleTip = (TextView) findViewById(R.id.not_for_long_google);
		TextView tktnTip = (TextView) findViewById(R.id.tktn_instead_text);
		// Link movement makes any links in these tips clickable; their text is then cleared.
		googleTip.setMovementMethod(LinkMovementMethod.getInstance());
		tktnTip.setMovementMethod(LinkMovementMethod.getInstance());
		googleTip.setText("");
		tktnTip.setText("");
		// onNewIntent calls this same method, so a reused instance refreshes the form from the new
		// intent's extras.
		populateForm(getIntent());
		// Registered here and unregistered in onDestroy, so the receiver stays active while other
		// screens cover this one.
		registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Any progress left from an earlier save is dismissed before the new intent is handled.
		dismissProgress();
		final String action = intent.getAction();
		final Uri uri = intent.getData();
		// A VIEW intent whose URI scheme is tkti switches to the Amazon registration form; every
		// other intent repopulates this form.
		if (uri != null && StringUtils.areEqual(action, Intent.ACTION_VIEW) && StringUtils.areEqual(uri.getScheme(), "tkti")) {
			startActivity(new Intent(this, AmazonLoginRegForm.class));
			finish();
		} else
			populateForm(intent);
	}

	private void populateForm(Intent intent) {
		final EditText emailField = (EditText) findViewById(R.id.emailField);
		final EditText passwordField = (EditText) findViewById(R.id.passwordField);
		final TextView failureText = (TextView) findViewById(R.id.failureText);
		final TextView purposeText = (TextView) findViewById(R.id.purpose);
		final boolean failed = intent.getBooleanExtra("FAILED", false);
		intent.getBooleanExtra("ADHOC", false);
		String purpose = intent.getStringExtra("PURPOSE");
		if (failed) {
			String failure = intent.getStringExtra("FAILURE_REASON");
			// Known codes map to fixed messages; any other value is appended to a generic text.
			// For example "incorrect-authz" gives "Incorrect username", while a null reason gives
			// the generic text ending in "null".
			failure = StringUtils.areEqual("not-authorized", failure) ? "Invalid username or password. Please check that you entered them correctly.\nIf you are using 2-factor authentication please generate and use 'application specific' password."
					: StringUtils.areEqual("incorrect-authz", failure) ? "Incorrect username"
							: StringUtils.areEqual("invalid-authzid", failure) ? "Incorrect username"
									: ("Google server responded unexpected error: " + failure);
			failureText.setText(failure);
			failureText.setVisibility(View.VISIBLE);
		} else
			failureText.setVisibility(View.GONE);
		if (purpose != null) {
			// The server note's #PURPOSE# placeholder is replaced with the intent's purpose and
			// rendered as HTML; with no purpose the view is hidden.
			purpose = ServerConfig.INSTANCE.getGoogleLoginNote().replace("#PURPOSE#", purpose);
			purposeText.setText(Html.fromHtml(purpose));
		} else
			purposeText.setVisibility(View.GONE);
		// A missing or negative index means adding a new account; otherwise the session at that
		// index is looked up, and saveLogin keeps its login object for the duplicate check and the
		// update.
		int index = intent.getIntExtra("world_index", -1);
		final XmppService xmpp = index >= 0 ? ElderixApplication.getXmppService() : null;
		final AccountSession world = xmpp != null ? xmpp.getWorld(index) : null;
		boolean autoFill = false;
		final Account2 saveLogin = world != null ? world.login : null;
		if (world != null) {
			final Account2 login = world.login;
			emailField.setText(login.getKey(), TextView.BufferType.EDITABLE);
			passwordField.setText(login.getPassword(), TextView.BufferType.EDITABLE);
			autoFill = true;
		} else {
			String username = intent.getStringExtra("USER_NAME");
			if (!StringUtils.isEmpty(username)) {
				emailField.setText(username, TextView.BufferType.EDITABLE);
				autoFill = true;
			}
			String password = intent.getStringExtra("USER_PASSWORD");
			if (!StringUtils.isEmpty(password))
				passwordField.setText(password, TextView.BufferType.EDITABLE);
		}
		// Focus goes to the password when a user name was filled in, otherwise to the email field;
		// a prefilled password alone does not move focus.
		if (autoFill)
			passwordField.requestFocus();
		else
			emailField.requestFocus();
		((Button) findViewById(R.id.newaccount_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = emailField.getText().toString();
				final String password = passwordField.getText().toString();
				// Empty fields stop the save with a toast; nothing is trimmed, so a single space
				// counts as input.
				if ((email.length() == 0) || (password.length() == 0)) {
					Toast.makeText(NewAccount.this, "Please enter user name and password.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Logins are compared by reference below, so saving an edited account under its
				// own email finds the same object and passes.
				AccountSession world = ElderixApplication.getXmppService().findWorld(email);
				// The duplicate check rejects an email that belongs to a different account, both
				// when adding and when editing.
				if ((world != null) && (world.login != saveLogin)) {
					Toast.makeText(NewAccount.this, "This account has already been added.", Toast.LENGTH_SHORT).show();
					return;
				}
				// A null saveLogin means no existing session was selected, so a new account is
				// added; otherwise the selected login is changed in place.
				if (saveLogin == null) {
					Runnable addAccount = new Runnable() {
						@Override
						public void run() {
							AppSettings.instance.setNewTktnSetting(false);
							AccountManager2.INSTANCE.addGoogleAccount(email, password);
							// Progress stays up until the ONLINE broadcast dismisses it and opens
							// the main tabs.
							showProgress();
							UiThreads.instance.executeInBackground(new Runnable() {
								@Override
								public void run() {
									ElderixApplication.getXmppService().startWorldsAsync();
								}
							});
						}
					};
					AppSettings.instance.isSupportedNow();
					addAccount.run();
				} else {
					Runnable updateAccount = new Runnable() {
						@Override
						public void run() {
							// The new values are written to the shared login object first, so the
							// following save stores them.
							saveLogin.setKey(email);
							saveLogin.setPassword(password);
							AppSettings.instance.setNewTktnSetting(false);
							AccountManager2.INSTANCE.save();
							showProgress();
							UiThreads.instance.executeInBackground(new Runnable() {
								@Override
								public void run() {
									ElderixApplication.getXmppService().startWorldsAsync();
								}
							});
						}
					};
					AppSettings.instance.isSupportedNow();
					updateAccount.run();
				}
			}
		});
		// After a failed sign-in there is no Cancel, and allowBackPress refuses Back too, so the
		// user must retry or delete.
		if (failed)
			hideCloseButton();
		else {
			showCloseButton("Cancel", cancelAction);
		}
		Button deleteBtn = (Button) findViewById(R.id.delete_account);
		// Delete appears after a failure, or when editing with more than one account present, so
		// an ordinary edit cannot delete the last account.
		if (failed || ((world != null) && (AccountManager2.INSTANCE.getAccounts().size() > 1))) {
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dlg = DialogBuilders.createDialogBuilder(NewAccount.this).create();
					dlg.setTitle("Delete Account?");
					dlg.setMessage("Are you sure you want to remove this account from Elderix?");
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removal runs in the background; the result is handled back on the UI
							// thread, opening the welcome screen first when no worlds remain, then
							// closing this form.
							UiThreads.instance.executeInBackground(new Runnable() {
								public void run() {
									final XmppService service = ElderixApplication.getXmppService();
									service.removeWorld(world);
									UiThreads.runOnUi(new Runnable() {
										public void run() {
											if (service.getWorldCount() == 0) {
												startActivity(new Intent(NewAccount.this, WelcomeScreen.class));
											}
											finish();
										}
									}, false);
								}
							});
						}
					});
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
					dlg.show();
				}
			});
		} else {
			deleteBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected final boolean allowBackPress() {
		// Reads the intent that started the activity, not later ones from onNewIntent; Back is
		// refused only when it carried FAILED=true.
		return !getIntent().getBooleanExtra("FAILED", false);
	}

	@Override
	public void onDestroy() {
		try {
			// Ignores the exception thrown when the receiver was never registered, as when
			// onCreate returned early to Loading.
			unregisterReceiver(onlineReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private final Runnable cancelAction = new Runnable() {
		@Override
		public void run() {
			NewAccount.this.finish();
		}
	};
	/**
	 * Fires when the service reports online after a save, closing progress and moving on to the
	 * main tabs.
	 */
	private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			dismissProgress();
			ElderixApplication.startTabsMain(NewAccount.this);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume closes any offline overlay and removes its OFFLINE receiver, so the overlay
		// does not cover this form.
		LoadingOverlay.dismissOverlay();
	}

	@Override
	protected final String getTitleText() {
		return "Google Sign In";
	}
}

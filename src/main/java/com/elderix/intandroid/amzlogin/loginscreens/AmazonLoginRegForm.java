/*
 * Collects sign-up details on a registration form, checks them locally, and submits them through
 * SipRegistrar only after the user accepts a terms dialog. The registration outcome decides what
 * happens next. A successful registration replaces the stored accounts with the new credentials
 * and starts the XMPP service's worlds in the background. A broadcast receiver then waits for an
 * ONLINE or FAILURE broadcast to end the progress indicator, and a UserSettings listener picks the
 * screen that follows. A VIEW intent carrying a convert_now link switches the form into
 * account-conversion mode, prefilling the email from Google accounts. Server errors are sorted by
 * error code into field highlighting, a redirect to the login form, alert dialogs or an inline
 * error message.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.base.activity.ElderixActivity;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.RegistrationPopupDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Account2;
import unnamed.AccountInfoImpl;
import unnamed.AccountManager2;
import unnamed.AccountSession;
import unnamed.AnalyticsTracker;
import unnamed.AppFlags;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.AppType;
import unnamed.BunchListener;
import unnamed.ConnectionEvent;
import unnamed.DialogBuilders;
import unnamed.EventTracker2;
import unnamed.PurchaseMode;
import unnamed.RegistrationListener;
import unnamed.RegistrationModule;
import unnamed.RegistrationResult;
import unnamed.Session;
import unnamed.SipRegistrar;
import unnamed.SpinnerAdapter;
import unnamed.StringMap;
import unnamed.StringUtils;
import unnamed.TextChangeCounter;
import unnamed.UiThreads;
import unnamed.UserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonLoginRegForm extends AmazonLoginBaseActivity {
    static final Logger LOG = LoggerFactory.getLogger(AmazonLoginRegForm.class);

    private TextView signInLink;
    private Button registerButton;

    private LinearLayout genderLayout;

    Spinner ageGroupSpinner;
    TextView genderFemale;
    TextView genderMale;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;

    /**
     * Selected gender is -1 until a gender label is tapped, 0 after the female label and 1 after
     * the male label. validateForm treats any negative value as missing, and the submitted "ge"
     * field maps 0 to female and any other value to male.
     */
    int gender = -1;

    /**
     * Time of the latest register click that passed validation, sent as otb-check-ts; it stays 0
     * until such a click happens.
     */
    long otbCheckTime = 0;
    /**
     * Set on the same click right after otbCheckTime, so the two values are nearly equal. It is
     * sent as otb-accept-ts and is also the end point of the stored form interval.
     */
    long termsCheckTime;

    /**
     * Becomes true on the first validated register click and is never set back. Fields are only
     * built after such a click, so otb-selected is always sent as true.
     */
    boolean otbSelected = false;
    /**
     * Gate for xmppReceiver: online and failure broadcasts are ignored until a registration has
     * succeeded.
     */
    boolean waitingForOnline = false;
    /**
     * Set only by handleIntent for a convert_now link. It adds the email-verified field and the
     * conversion bookkeeping done on success.
     */
    boolean convertingAccount = false;

    /**
     * Set to true in the dialog's OK handler before the fields are built. Its timestamp is reset
     * to 0 on every validated click and then set to the time the user accepted.
     */
    boolean ewaSelected = false;
    long ewaTimestamp;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the form interval, so the stored interval measures from the most
        // recent resume, not from creation.
        resumeTime = System.currentTimeMillis();
    }

    long resumeTime = 0;
    /**
     * One counter is shared by all four text fields (attached at the end of onCreate), so its
     * count is the total number of edits across them.
     */
    final TextChangeCounter textWatcher = new TextChangeCounter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SipRegistrar.generateRequestTag();
        setContentView(R.layout.amz_reg_form);
        DialogBuilders.applyTypeface(this, findViewById(android.R.id.primary), null);

        registerButton = (Button) findViewById(R.id.register);
        // find views and set fonts
        registerButton.setTypeface(AppFont.semibold.getTypeface(this));

        ageGroupSpinner = (Spinner) findViewById(R.id.age_group);
        // The accept handler later parses the first two characters of the selected entry as an
        // age, so every entry in this array must start with two digits.
        String[] ageGroups = getResources().getStringArray(R.array.age_groups);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, ageGroups);

        ageGroupSpinner.setAdapter(spinnerAdapter);

        genderLayout = (LinearLayout) findViewById(R.id.gender);
        genderFemale = (TextView) findViewById(R.id.gender_female);
        genderFemale.setTypeface(AppFont.semibold.getTypeface(this));

        genderMale = (TextView) findViewById(R.id.gender_male);
        genderMale.setTypeface(AppFont.semibold.getTypeface(this));

        genderFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                // Records the choice and moves the tint, so only the tapped label stays
                // highlighted.
                gender = 0;
                genderMale.setBackgroundColor(Color.TRANSPARENT);
                genderFemale.setBackgroundColor(getResources().getColor(R.color.elderix_blue_lighter));
            }
        });

        genderMale.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                gender = 1;
                genderFemale.setBackgroundColor(Color.TRANSPARENT);
                genderMale.setBackgroundColor(getResources().getColor(R.color.elderix_blue_lighter));
            }
        });

        signInLink = (TextView) findViewById(R.id.sign_in_link);
        signInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login form without finishing this activity, so pressing back returns
                // to the registration form.
                final Intent intent = new Intent(AmazonLoginRegForm.this, AmazonLoginForm.class);
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.first_name_p)).setTypeface(AppFont.semibold.getTypeface(this));
        ((TextView) findViewById(R.id.last_name_p)).setTypeface(AppFont.semibold.getTypeface(this));
        ((TextView) findViewById(R.id.age_p)).setTypeface(AppFont.semibold.getTypeface(this));
        ((TextView) findViewById(R.id.email_p)).setTypeface(AppFont.semibold.getTypeface(this));
        ((TextView) findViewById(R.id.passwd_p)).setTypeface(AppFont.semibold.getTypeface(this));

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        
        AnalyticsTracker.instance.trackSipRegistration("reg_form");

        // Account Manager stuff
        Account account = null;
        // Prefills the email with the first com.google account on the device, if there is one. A
        // conversion link handled just below may overwrite it.
        AccountManager accountManager = AccountManager.get(this);
        Account[] accountsByType = accountManager.getAccountsByType("com.google");
        if (accountsByType != null && accountsByType.length > 0) {
            account = accountsByType[0];
            String emailAddress = account.name;
            emailField.setText(emailAddress);
        }

        // The XMPP service's failure and online broadcasts are registered here and unregistered in
        // onDestroy; xmppReceiver acts on them only after a successful registration.
        IntentFilter xmppFilter = new IntentFilter();
        xmppFilter.addAction("com.elderix.service.xmpp.FAILURE");
        xmppFilter.addAction("com.elderix.service.xmpp.ONLINE");

        registerReceiver(xmppReceiver, xmppFilter);
        // Reacts to changes of the CI-changed setting by routing to the next screen; the listener
        // is removed in onDestroy.
        UserSettings.instance.addListener("CI-changed", ciChangedListener);

        // Handles a launching conversion link; links arriving while the activity already exists go
        // through onNewIntent.
        Intent intent = getIntent();
        if (intent != null)
            handleIntent(intent);

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.instance.trackSipRegistration("reg_click_reg");
                EventTracker2.instance.track(AmazonLoginRegForm.this, "reg-form-continue");

                ElderixActivity.hideKeyboard(AmazonLoginRegForm.this);

                XmppService xmppService = ElderixApplication.getXmppService();
                // The universe check runs only when the XMPP service exists; a null service skips
                // straight to the network check.
                if (xmppService != null && !xmppService.isUniverseActive()) {
                    String what = "Can't process registration";
                    String message = getResources().getString(R.string.no_network_alert_text);
                    message = message.replace("{what}", what);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AmazonLoginRegForm.this);
                    builder.setMessage(message).setTitle(R.string.no_network_alert_title).setCancelable(true);

                    builder.setPositiveButton(R.string.ok, null);

                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }

                if (!Session.instance.isNetworkConnected(ElderixApplication.getAppContext())) {
                    showError(getString(R.string.reg_error_238));
                    return;
                }

                // validateForm already highlights the bad fields itself. Here the inline error is
                // cleared on success, or set to a generic prompt that stops the click on failure.
                if (validateForm()) {
                    showError(null);
                } else {
                    showError(getString(R.string.fill_all_fields));
                    return;
                }

                otbSelected = true;
                otbCheckTime = System.currentTimeMillis();

                termsCheckTime = System.currentTimeMillis();
                // Stores the time spent on the form; for example, a resume at 10000 ms and a click
                // at 55000 ms store 45000.
                AppSettings.instance.setRegFormInterval(termsCheckTime - resumeTime);
                AppSettings.instance.setRegTypingCount(textWatcher.getChangeCount());

                // Cleared so that an accept time from an earlier dialog cannot be sent if this one
                // is cancelled and a later one accepted.
                ewaTimestamp = 0;

                AlertDialog.Builder builder = new AlertDialog.Builder(AmazonLoginRegForm.this);

                // International builds show a different disclaimer text in the same dialog.
                int tosText = AppFlags.appType == AppType.APP_TYPE_INTL ? //
                        R.string.tktn_911_disclaimer_int : R.string.tktn_911_disclaimer;

                String message = getResources().getString(tosText);

                LayoutInflater inflater = getLayoutInflater();
                // The disclaimer is HTML, and the link movement method makes its links clickable
                // inside the dialog.
                TextView textView = (TextView) inflater.inflate(R.layout.tktn_terms_and_condition, null, false);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(message));
                builder.setView(textView).setCancelable(true);

                // Submission happens only in this OK handler; cancelling the dialog just logs the
                // event and leaves the form as it was.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.instance.trackSipRegistration("reg_911_accept");
                        EventTracker2.instance.track(AmazonLoginRegForm.this, "reg-911-accept");

                        ewaSelected = true;
                        ewaTimestamp = System.currentTimeMillis();

                        final SipRegistrar sipRegistrar = RegistrationModule.INSTANCE.getService(SipRegistrar.class);
                        StringMap fields = new StringMap();

                        String selectedAgeGroup = ageGroupSpinner.getSelectedItem().toString();

                        // An entry starting "25" gives a birth year of the current year minus 25.
                        // If the first two characters are not digits, parseInt throws
                        // NumberFormatException.
                        String ageStart = selectedAgeGroup.substring(0, 2);
                        int ageInt = Integer.parseInt(ageStart);
                        Calendar now = Calendar.getInstance();
                        int presBirthYear = now.get(Calendar.YEAR) - ageInt;

                        fields.put("ar", presBirthYear + ""); // e.g. 1985

                        final String email = emailField.getText().toString();
                        final String password = passwordField.getText().toString();

                        fields.put("ge", gender == 0 ? "female" : "male");
                        fields.put("email", email);
                        fields.put("first-name", firstNameField.getText().toString());
                        fields.put("last-name", lastNameField.getText().toString());
                        fields.put("pwd", password);
                        fields.put("ewa", ewaSelected + ""); // e.g. true
                        fields.put("ewa-ts", ewaTimestamp + "");

                        // Inbound choices are always sent as false with zero timestamps, while the
                        // outbound values come from the register click.
                        fields.put("inb-selected", String.valueOf(false));
                        fields.put("otb-selected", String.valueOf(otbSelected));

                        fields.put("inb-check-ts", String.valueOf(0));
                        fields.put("inb-accept-ts", String.valueOf(0));

                        fields.put("otb-check-ts", String.valueOf(otbCheckTime));
                        fields.put("otb-accept-ts", String.valueOf(termsCheckTime));

                        fields.put("app-type", AppFlags.appType.toString());
                        // In conversion mode this sends whichever email the HashSet yields first.
                        // HashSet order is unspecified, so it need not be the address prefilled
                        // into the form.
                        if (convertingAccount) {
                            if (convertedEmails != null && convertedEmails.size() > 0) {
                                fields.put("email-verified", convertedEmails.toArray()[0].toString());
                            }
                        }

                        // True only when the hardware reports "goldfish", the hardware name used
                        // by the Android emulator.
                        fields.put("emr", String.valueOf("goldfish".equals(Build.HARDWARE)));
                        // These two fields are read back from AppSettings, where the register
                        // click stored them, rather than taken from the watcher and timers
                        // directly.
                        fields.put("rgfc", String.valueOf(AppSettings.instance.getRegTypingCount()));
                        fields.put("rgfi", String.valueOf(AppSettings.instance.getRegFormInterval()));

                        UserSettings.instance.clearDirty();

                        // The progress indicator stays up after onSuccess; onError or xmppReceiver
                        // dismisses it.
                        showProgress();

                        sipRegistrar.register(AmazonLoginRegForm.this, fields, new RegistrationListener() {
                            @Override
                            public void onSuccess(RegistrationResult result) {
                                EventTracker2.instance.trackWithMixpanel(AmazonLoginRegForm.this, "username", email);
                                EventTracker2.instance.track(AmazonLoginRegForm.this, "account-created");

                                // Arms xmppReceiver, so the online or failure broadcast that
                                // follows startWorldsAsync ends the progress indicator.
                                waitingForOnline = true;
                                final XmppService xmppService = ElderixApplication.getXmppService();
                                // Every previously stored account is cleared, and the new
                                // credentials become the only account.
                                Account2 account = new AccountInfoImpl(email, password);
                                account.setDirty(true);

                                AccountManager2.INSTANCE.clearAccounts();
                                AccountManager2.INSTANCE.addAccount(account);

                                // Conversion bookkeeping: marks the move, keeps the collected
                                // emails, and bumps the static counter that handleIntent also
                                // increments.
                                if (convertingAccount) {
                                    LOG.info("performing account conversion");
                                    AppSettings.instance.markAccountMovedSip();
                                    if (convertedEmails != null && convertedEmails.size() > 0) {
                                        AppSettings.instance.setConvertedAccountEmails(convertedEmails);
                                    }
                                    convertCount++;
                                    AnalyticsTracker.instance.trackEvent("convert", "success");
                                }

                                if (xmppService != null)
                                UiThreads.instance.executeInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Starting worlds runs off the UI thread; its result
                                        // arrives later as an XMPP broadcast.
                                        xmppService.startWorldsAsync();
                                    }
                                });
                            }

                            @Override
                            public void onError(RegistrationResult error) {
                                // The branches below test the error code in order and the first
                                // match wins, so a known code is handled even when a reason text
                                // is also present.
                                String message = error.getString("SipRegBlock.reason");
                                String repeatError = error.getString("SipRegBlock.errorCode");

                                dismissProgress();
                                LOG.error("error registering: {}", message);
                                if (StringUtils.areEqual(repeatError, "bad-fields")) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_fields");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_bad_fields");

                                    // The server's bad-fields map uses the same keys as
                                    // validateForm's reasons, so the same highlighting method
                                    // serves both.
                                    StringMap badFields = (StringMap) error.get("bad-fields");
                                    highlightInvalidFields(badFields);
                                    if (message != null)
                                        showError(message);

                                } else if (StringUtils.areEqual(repeatError, "email-exists")) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_exists");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_email_exists");

                                    // An existing email sends the user to the login form with the
                                    // email and reason prefilled. When the server gives no reason,
                                    // a local account_already_active text is used, and this form
                                    // finishes.
                                    Intent intent = new Intent(AmazonLoginRegForm.this, AmazonLoginForm.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("FAILED", true);
                                    intent.putExtra("USER_NAME", email);
                                    intent.putExtra("FAILURE_REASON",
                                            message != null ? message : getString(R.string.account_already_active));
                                    startActivity(intent);
                                    AmazonLoginRegForm.this.finish();
                                } else if (StringUtils.areEqual(repeatError, "in-maintenance")) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_maint");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_maint");

                                    String what = "Can't process registration";
                                    String messageMaint = getResources().getString(R.string.server_maintenance_text);
                                    messageMaint = messageMaint.replace("{what}", what);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(AmazonLoginRegForm.this);

                                    // A server-supplied reason is preferred over the local
                                    // maintenance text, which has "{what}" replaced.
                                    if (message != null)
                                        builder.setMessage(message).setTitle(
                                                R.string.server_maintenance_title).setCancelable(true);
                                    else
                                        builder.setMessage(messageMaint).setTitle(R.string.server_maintenance_title)
                                                .setCancelable(true);

                                    builder.setPositiveButton(R.string.ok, null);

                                    AlertDialog alert = builder.create();
                                    alert.show();

                                    if (message != null)
                                        showError(message);

                                } else if (StringUtils.areEqual(repeatError, "invalid-geo-location")) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_geo");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_invalid_geo");

                                    // The dialog is skipped when the activity is already
                                    // finishing, but the inline error below is still set.
                                    if (!isFinishing()) {
                                        String messageGeo = getResources().getString(R.string.invalid_geolocation_text);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(AmazonLoginRegForm.this);

                                        if (message != null)
                                            builder.setMessage(message).setTitle(R.string.invalid_geolocation_title)
                                                    .setCancelable(true);
                                        else
                                            builder.setMessage(messageGeo).setTitle(R.string.invalid_geolocation_title)
                                                    .setCancelable(true);

                                        builder.setPositiveButton(R.string.ok, null);

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }

                                    if (message != null)
                                        showError(message);

                                } else if (message != null) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_known");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_known", "reason", message);

                                    showError(message);
                                } else if (StringUtils.areEqual(repeatError, "SipRegBlock.connection.error")) {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_net");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_net", "reason", message);
                                    showError(getString(R.string.reg_submit_connection_error));
                                } else {
                                    AnalyticsTracker.instance.trackSipRegistration("reg_error_unknown");
                                    EventTracker2.instance.trackWithProperties(AmazonLoginRegForm.this,
                                            "reg-form-error", "code", "reg_error_unknown", "reason", message);

                                    showError(getString(R.string.reg_unknown_error));
                                }
                            }
                        });

                    }
                });

                // Cancelling the terms dialog only logs the event; the form stays filled in for
                // another attempt.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AnalyticsTracker.instance.trackSipRegistration("reg_911_cancel");
                        EventTracker2.instance.track(AmazonLoginRegForm.this, "reg-911-cancel");
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        firstNameField.addTextChangedListener(textWatcher);
        lastNameField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A conversion link that arrives while this activity is reused switches the existing form
        // into conversion mode.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Undoes the two registrations made in onCreate; any exception thrown during them is
            // discarded.
            this.unregisterReceiver(xmppReceiver);
            UserSettings.instance.removeListener(ciChangedListener);
        } catch (Exception ignored) {
            // ignore it
        }

    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.create_ccount_title);
    }

    /**
     * Colours each of six fields pink when badFields has a non-empty entry under its key (ar,
     * first-name, last-name, email, ge, pwd), and clears the colour otherwise. Each call therefore
     * also removes highlights left by an earlier check.
     */
    private void highlightInvalidFields(StringMap badFields) {
        if (StringUtils.isEmpty(badFields.get("ar")))
            ageGroupSpinner.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(ageGroupSpinner);

        if (StringUtils.isEmpty(badFields.get("first-name")))
            firstNameField.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(firstNameField);

        if (StringUtils.isEmpty(badFields.get("last-name")))
            lastNameField.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(lastNameField);

        if (StringUtils.isEmpty(badFields.get("email")))
            emailField.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(emailField);

        if (StringUtils.isEmpty(badFields.get("ge")))
            genderLayout.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(genderLayout);

        if (StringUtils.isEmpty(badFields.get("pwd")))
            passwordField.setBackgroundColor(Color.TRANSPARENT);
        else
            highlightField(passwordField);
    }

    private static void highlightField(View view) {
        view.setBackgroundColor(Color.parseColor("#FFDDDD"));
    }

    /**
     * Only fires after a successful registration. Both the online and the failure broadcast
     * dismiss the progress indicator; only a non-ONLINE action shows the retry dialog.
     */
    private final BroadcastReceiver xmppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!waitingForOnline) {
                return;
            }

            if ((intent == null)) {
                return;
            }

            dismissProgress();

            if (!StringUtils.areEqual(intent.getAction(), "com.elderix.service.xmpp.ONLINE")) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(AmazonLoginRegForm.this);
                builder1.setMessage(getString(R.string.internet_connection_error)).setCancelable(true);
                builder1.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // Retry shows progress again and restarts the worlds. waitingForOnline is
                        // still true, so the next broadcast is handled the same way.
                        showProgress();

                        final XmppService xmppService = ElderixApplication.getXmppService();
                        if (xmppService != null)
                            UiThreads.instance.executeInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    xmppService.startWorldsAsync();
                                }
                            });
                    }
                });
                AlertDialog alert1 = builder1.create();
                alert1.show();
            }
        }
    };

    /**
     * Checks apply in this order. An unconfirmed email that must be confirmed goes to the
     * unconfirmed screen and finishes this form. Otherwise, a blank device id leads to the phone
     * purchase flow when buying a phone, or to number selection when not. A non-blank device id
     * does nothing.
     */
    private final BunchListener<UserSettings> ciChangedListener = new BunchListener<UserSettings>() {
        @Override
        public void onEvent(String key, ConnectionEvent event) {
            if (UserSettings.instance.isMustConfirm() && UserSettings.instance.isEmailNotValidated()) {
                Intent intent = new Intent(AmazonLoginRegForm.this, InactiveUnconfirmedScreen.class);
                intent.putExtra("reg_flow", true);
                startActivity(intent);
                finish();
                return;
            }

            if (UserSettings.instance.isBuyingPhone() && StringUtils.isBlank(UserSettings.instance.getDeviceId())) {
                // The Runnable is handed to the purchase dialog and, when run, shows a
                // buy_phone_open_error alert on this activity.
                BWIAPDialog.launch(AmazonLoginRegForm.this, PurchaseMode.MODE_BUY_PHONE, new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AmazonLoginRegForm.this);
                        builder.setMessage(AmazonLoginRegForm.this.getString(R.string.buy_phone_open_error));
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            } else if (StringUtils.isBlank(UserSettings.instance.getDeviceId())) {
                final Intent intent = new Intent(AmazonLoginRegForm.this, AmazonLoginChooseNumber.class);
                startActivity(intent);
            }
        }
    };

    public static boolean isValidEmail(String user) {
        return !StringUtils.isEmpty(user) && user.contains("@") && user.matches(".+@.+\\...+");
    }

    /**
     * Stays null unless a conversion link found at least one email; it is a set, so duplicate
     * addresses are kept once.
     */
    Set<String> convertedEmails;

    /**
     * Gathers a "bad" entry for each missing or invalid field, highlights them all at once, and
     * returns true only when no entry was added. Every failing field is reported, not just the
     * first.
     */
    final boolean validateForm() {
        String string = ageGroupSpinner.getSelectedItem().toString();

        StringMap reasons = new StringMap();

        if (StringUtils.isEmpty(string))
            reasons.put("ar", "bad");

        final String username = emailField.getText().toString();
        if (!isValidEmail(username))
            reasons.put("email", "bad");

        if (StringUtils.isEmpty(firstNameField.getText().toString()))
            reasons.put("first-name", "bad");

        if (StringUtils.isEmpty(lastNameField.getText().toString()))
            reasons.put("last-name", "bad");

        // A non-empty password shorter than six characters, such as "abc12" (5), shows a toast and
        // is marked bad; an empty one is marked bad without a toast.
        if (StringUtils.isEmpty(passwordField.getText().toString())) {
            reasons.put("pwd", "bad");
        } else if (passwordField.getText().length() < 6) {
            ElderixApplication.showToast("Please select a longer password.", Toast.LENGTH_SHORT);
            reasons.put("pwd", "bad");
        }

        if (gender < 0)
            reasons.put("ge", "bad");

        highlightInvalidFields(reasons);

        // The username is tracked whenever the email is valid, even if other fields fail.
        if (isValidEmail(username))
            EventTracker2.instance.trackWithMixpanel(this, "username", username);

        if (!reasons.keys().isEmpty()) {
            // Builds a colon-separated key list such as "email:pwd:" in the map's key order for
            // the analytics event.
            StringBuffer fields = new StringBuffer();
            for (String key : reasons.map.keySet()) {
                fields.append(key).append(":");
            }

            EventTracker2.instance.trackWithProperties(this, "reg-form-error", "fields", fields.toString(), "code",
                    "client_fields");
        }

        return reasons.keys().isEmpty();
    }

    /**
     * Static, so the count is shared by every instance for the life of the process. It counts
     * conversion links opened and conversions completed.
     */
    static int convertCount = 0;

    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        String action = intent.getAction();
        // The scheme must match "tkts" exactly, while the host "convert_now" is compared ignoring
        // case.
        if (StringUtils.areEqual(action, "android.intent.action.VIEW") && //
                StringUtils.areEqual(data.getScheme(), "tkts") && //
                StringUtils.equalsIgnoreCase(data.getHost(), "convert_now")) {
            // Conversion mode gets a cancel button that simply finishes this form.
            showCloseButton(getString(R.string.cancel), finishAction);
            RegistrationPopupDialog.start((Context) this);
            convertingAccount = true;
            XmppService xmppService = ElderixApplication.getXmppService();
            if (xmppService == null) {
                LOG.error("xmpp service is null");
            } else {
                // Emails from the service's Google worlds are added before the device's Google
                // accounts, so a world's email wins the prefill when both exist.
                List<AccountSession> worlds = xmppService.getGoogleWorlds();
                ArrayList<String> convertableEmails = new ArrayList<>();

                LOG.info("convert: number of google worlds : {}", worlds.size());
                for (AccountSession each : worlds) {
                    Account2 account = each.login;
                    convertableEmails.add(account.getUsername());
                    LOG.info("google user={}", account.getUsername());
                }

                AccountManager accountManager = AccountManager.get(this);
                Account[] accountsByType = accountManager.getAccountsByType("com.google");
                for (Account each : accountsByType)
                    convertableEmails.add(each.name);

                // The list may hold duplicates, but the set built from it drops them. The prefill
                // uses the first list entry regardless.
                if (convertableEmails.size() > 0) {
                    convertedEmails = new HashSet<>(convertableEmails);
                    emailField.setText(convertableEmails.get(0));
                }
            }
            convertCount++;
            AnalyticsTracker.instance.trackEvent("convert", "open");
        }
    }

    /**
     * Passed to the close button shown in conversion mode.
     */
    private final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

}

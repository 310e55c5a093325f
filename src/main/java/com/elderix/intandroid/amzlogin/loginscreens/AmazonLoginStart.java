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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.service.XmppService;

import unnamed.AnalyticsTracker;
import unnamed.AppFlags;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.AppType;
import unnamed.Callback2;
import unnamed.EventTracker2;
import unnamed.ServerConfig;
import unnamed.StringUtils;
import unnamed.UiThreads;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonLoginStart extends AmazonLoginBaseActivity implements Callback2 {

    static final Logger log3 = LoggerFactory.getLogger(AmazonLoginStart.class);

    private FacebookLoginFragment facebookFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy. Unlike the sign-in form, it does not
     * dismiss progress itself; onDestroy does that.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            log3.info("received xmpp login done");
            ElderixApplication.startTabsMain(AmazonLoginStart.this);
            finish();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amz_welcome);

        // Only the default app type keeps the layout's own background image.
        if (AppFlags.appType != AppType.APP_TYPE_DEFAULT) {
        	final ImageView whiteBack = (ImageView) findViewById(R.id.bgimage);
        	whiteBack.setImageResource(R.drawable.register_all_world);
        }
        // =====================Setting up buttons here ======================
        Button signUpButton = (Button) findViewById(R.id.sign_up_butt);
        TextView tv = (TextView) findViewById(R.id.already_a);
        tv.setVisibility(View.VISIBLE);

        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // The string is HTML, and LinkMovementMethod makes its links clickable.
        tv.setText(Html.fromHtml(getResources().getString(R.string.sip_already_a_user)));
        tv.setTypeface(AppFont.semibold.getTypeface(this));

        tv = (TextView) findViewById(R.id.agree_tos);
        tv.setVisibility(View.VISIBLE);

        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv.setText(Html.fromHtml(getResources().getString(R.string.sip_by_continuing)));
        tv.setTypeface(AppFont.semibold.getTypeface(this));

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
        		AnalyticsTracker.instance.trackSipRegistration("out_tos");
                final AlertDialog.Builder alert = new AlertDialog.Builder(AmazonLoginStart.this);
                String failureReason = getResources().getString(R.string.tktn_outbound_terms);
                failureReason = failureReason.replace("{TOS_LINK}", ServerConfig.INSTANCE.getSipTosURL());
                failureReason = failureReason.replace("{TOS_TEXT}", ServerConfig.INSTANCE.getSipTosURL());
                failureReason = failureReason.replace("{PRIVACY_LINK}", ServerConfig.INSTANCE.getSipPrivacyURL());
                failureReason = failureReason.replace("{PRIVACY_TEXT}", ServerConfig.INSTANCE.getSipPrivacyURL());

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.tktn_terms_and_condition, null, false);

                TextView tosView = (TextView)dialogView;
                tosView.setMovementMethod(LinkMovementMethod.getInstance());
                tosView.setText(Html.fromHtml(failureReason));
                alert.setView(dialogView).setCancelable(true);
                alert.setPositiveButton(R.string.i_agree, null);
                final AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
        
        signUpButton.setTypeface(AppFont.semibold.getTypeface(this));
        // Sign-up is tracked in three trackers, then the registration form opens on top of this
        // screen without finishing it.
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
        		AnalyticsTracker.instance.trackSipRegistration("chose_try");

        		EventTracker2.instance.trackWithMixpanel(AmazonLoginStart.this,
        				"appId", AppSettings.getAppId(),
        				"type", "email"
        				);

        		EventTracker2.instance.track(AmazonLoginStart.this, "chose-email-register");
                startActivity(new Intent(AmazonLoginStart.this, AmazonLoginRegForm.class));

            }
        });

        // The fb stuff starts here

        if (savedInstanceState == null) {

            // The fragment is added only on first creation; after recreation the restored one is
            // looked up. Mode 1 is passed under "sign_in_or_up", where AmazonLoginForm passes
            // FacebookLoginFragment.signInMode.
            facebookFragment = new FacebookLoginFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("sign_in_or_up", 1);
            facebookFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fb_container, facebookFragment).commit();

        } else {

            facebookFragment = (FacebookLoginFragment) getSupportFragmentManager().findFragmentById(R.id.fb_container);
        }

        // It must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(loginReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
		AnalyticsTracker.instance.trackSipRegistration("welcome");
		EventTracker2.flush(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button authButton = (Button) findViewById(R.id.authButton);
        if (authButton != null) {
            authButton.setTypeface(AppFont.semibold.getTypeface(this));
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		final Uri uri = intent.getData();
		if (StringUtils.areEqual(action, Intent.ACTION_VIEW) &&
				StringUtils.areEqual(uri.getScheme(), "tkti")) {
			if (StringUtils.areEqual(uri.getHost(), "already_a")) {
        		AnalyticsTracker.instance.trackSipRegistration("chose_signin");
        		AppSettings.instance.setNumberSelectionTime(0L);
        		EventTracker2.instance.track(this, "chose-signin");
				startActivity(new Intent(this, AmazonLoginForm.class));
                finish();
			}
		}
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Progress shown by onAuthReset is dismissed here. loginReceiver is final and always
        // assigned, so the null check always passes.
        dismissProgress();
        if (loginReceiver != null)
            unregisterReceiver(loginReceiver);

    }

    @Override
	public final void onAuthReset() {
	    // The Facebook container is hidden with INVISIBLE so the layout keeps its space while
	    // progress shows. The worlds start off the UI thread, and the ONLINE broadcast then ends
	    // this screen.
	    findViewById(R.id.fb_container).setVisibility(View.INVISIBLE);
        showProgress();

        UiThreads.instance.executeInBackground(new Runnable() {
            public void run() {

                final XmppService xmppService = ElderixApplication.getXmppService();

                xmppService.startWorldsAsync();
            }
        });
    }

}

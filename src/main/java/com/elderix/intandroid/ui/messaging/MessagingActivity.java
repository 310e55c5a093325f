/*
 * Hosts a MessageFragment for one contact, decoded from the launching intent, inside a full-screen
 * container, and finishes if no contact can be decoded. The RemoteName, Text and SendMessage
 * extras pass straight to the fragment. An orientation policy runs on create and on every
 * configuration change; on non-tablets, an exposed hardware keyboard also sends an async
 * "physkbd-out" notification. Results for request codes 2010 and 2012 are forwarded through
 * MessageDispatcher as "camera-response" bunches.
 */
package com.elderix.intandroid.ui.messaging;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import unnamed.AppSettings;
import unnamed.ContactActions;
import unnamed.ContactBunch;
import unnamed.MessageDispatcher;
import unnamed.MessageFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingActivity extends ElderixFragmentActivity {

    private static final Logger logger3 = LoggerFactory.getLogger(MessagingActivity.class.getSimpleName());

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        ContactBunch contact = ContactActions.contactFromIntent(it);
        if (contact == null) {
            logger3.warn("haven't got a contact");
            finish();
            return;
        }

        ContactBunch.noOp();

        // Null when the intent has no "Text" extra; the fragment receives the value unchanged.
        String ta = it.getStringExtra("Text");

        final Resources res = getResources(); 
        // Applied before the layout is set, using the configuration current at creation.
        applyOrientationPolicy(res.getConfiguration());
        
        String remoteNumber = it.getStringExtra("RemoteName");
        // A missing "SendMessage" extra means false.
        boolean sendit = it.getBooleanExtra("SendMessage", false);

        getActionBar().setSplitBackgroundDrawable(res.getDrawable(R.drawable.bkgrnd));

        setContentView(R.layout.fullscreen_fragment_container);

        // On recreation savedInstanceState is non-null, so the fragment the system restores is
        // kept and no second one is stacked in the placeholder.
        if (savedInstanceState == null) {
            MessageFragment msgFrgmnt = MessageFragment.newInstance(contact, remoteNumber, ta, sendit);

            // The fragment is added only on a fresh create; after recreation the restored
            // fragment is kept.
            getFragmentManager().beginTransaction().add(R.id.fragment_placeholder, msgFrgmnt)
                    .commit();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyOrientationPolicy(newConfig);
    }

    /**
     * Tablets are left alone. On other devices the orientation follows the sensor, and when
     * hardKeyboardHidden is HARDKEYBOARDHIDDEN_NO (keyboard exposed) an empty bunch is also posted
     * under "physkbd-out".
     */
    private void applyOrientationPolicy(Configuration newConfig) {
        if (!AppSettings.isTablet()) {
            if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                String bunch = MessageDispatcher.instance.createBunch();
                MessageDispatcher.instance.notifyAsync(this, "physkbd-out", bunch);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these two request codes are forwarded here; any other result stops after the
        // superclass call.
        if (requestCode == 2010 ||
                requestCode == 2012) {
            // The bunch carries the request code, result code and intent under the keys rq, res
            // and data; data may be null.
            String bunch = MessageDispatcher.instance.createBunchWith("rq", requestCode,
                    "res", resultCode, "data", data);
            MessageDispatcher.instance.notifyAsync(this, "camera-response", bunch);
        }
    }

    @Override
    public final void initViews() {
        // Any call to initViews closes this activity.
        finish();
    }

}

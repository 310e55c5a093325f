/*
 * Hosts a dialer fragment in a dialog-style activity that closes on outside touch. On large
 * layouts the close button goes to the main tabs screen, and on smaller ones it is hidden. Its
 * initViews override simply finishes the activity.
 */
package com.elderix.intandroid.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import unnamed.AppSettings;
import unnamed.DialerFragment;

public class TabletDialpadActivity extends ElderixFragmentActivity {

	@Override
	public final void initViews() {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialpad_container);

        final Button button = (Button) findViewById(R.id.close);
        if (button != null) {
        	if (AppSettings.isLargeLayout()) {
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Close navigates to the main tabs through the application rather than
						// calling finish.
						ElderixApplication.startTabsMain(TabletDialpadActivity.this);
					}
				});
        	} else {
            	button.setVisibility(View.GONE);
        	}
        }

		setFinishOnTouchOutside(true);
		if (savedInstanceState == null) {
			DialerFragment dialer = DialerFragment.newInstance();
			// The dialer is added only on first creation; after a configuration change the
			// restored fragment is reused.
			getFragmentManager().beginTransaction().add(R.id.fragment_placeholder, dialer).commit();
		}
	}
}

/*
 * Activity whose onCreate does nothing beyond the base setup and inflating the fragmented_activity
 * layout.
 */
package com.elderix.intandroid.ui;

import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

public class FragmentedActivity extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragmented_activity);
	}
}

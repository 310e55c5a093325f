package com.elderix.intandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elderix.intandroid.base.activity.ElderixActivity;
import com.elderix.intandroid.bwiap.BWIAPDialog;

import unnamed.DialogBuilders;
import unnamed.PurchaseMode;

/**
 * The server's low-credit notice (CreditManager's no-creds push) as a dialog: the title and
 * message extras as sent, and the actions extra as its buttons, the first opening the credits
 * purchase, the second earning credits, a third only closing. Without actions it offers buying
 * credits. The purpose and dest extras are not shown. The screen closes with the dialog.
 */
public class LowCreditsActivity extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] actions = getIntent().getStringArrayExtra("actions");
		if (actions == null || actions.length == 0) {
			actions = new String[] { getString(R.string.credits_buy) };
		}
		AlertDialog.Builder b = DialogBuilders.createDialogBuilder(this);
		b.setTitle(getIntent().getStringExtra("title"));
		b.setMessage(getIntent().getStringExtra("message"));
		b.setPositiveButton(actions[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BWIAPDialog.launch(LowCreditsActivity.this, PurchaseMode.MODE_CREDITS, null);
			}
		});
		if (actions.length > 1) {
			b.setNeutralButton(actions[1], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BWIAPDialog.launch(LowCreditsActivity.this, PurchaseMode.MODE_CREDITS_EARN, null);
				}
			});
		}
		if (actions.length > 2) {
			b.setNegativeButton(actions[2], null);
		}
		b.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		b.show();
	}
}

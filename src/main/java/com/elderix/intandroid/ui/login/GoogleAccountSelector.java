package com.elderix.intandroid.ui.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elderix.intandroid.base.activity.ElderixListActivity;

import java.util.Arrays;

import unnamed.FlingToFinishListener;
import unnamed.GoogleAccountAdapter;

/**
 * Lists the device's Google accounts; the one picked opens NewAccount with its name filled in.
 * Without any, NewAccount opens empty. A fling to the right closes the list. ADHOC and PURPOSE
 * are passed on to NewAccount.
 */
public class GoogleAccountSelector extends ElderixListActivity {
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			openNewAccount(null);
			return;
		}
		setTitle("Choose a Google account");
		gestureDetector = new GestureDetector(this, new FlingToFinishListener(this, (byte) 0));
		setListAdapter(new GoogleAccountAdapter(this, this, Arrays.asList(accounts)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openNewAccount(((Account) l.getItemAtPosition(position)).name);
	}

	private void openNewAccount(String name) {
		Intent intent = new Intent(this, NewAccount.class);
		intent.putExtra("USER_NAME", name);
		intent.putExtra("ADHOC", getIntent().getBooleanExtra("ADHOC", false));
		intent.putExtra("PURPOSE", getIntent().getStringExtra("PURPOSE"));
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}
}

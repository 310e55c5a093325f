// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (Facebook login is not rebuilt).
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.List;

/**
 * The "Log in with Facebook" button: a click runs the app's own click listener first, then starts a
 * login with the read permissions set on the button (the stand-in always logs in; the real button
 * offers a log-out once a token exists).
 */
public class LoginButton extends Button {
	private Fragment fragment;
	private List<String> readPermissions = Collections.emptyList();
	private OnClickListener externalListener;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (externalListener != null) {
					externalListener.onClick(v);
				}
				LoginManager.getInstance().logInWithReadPermissions(
						fragment != null ? fragment.getActivity() : (Activity) getContext(), readPermissions);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		externalListener = listener;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}

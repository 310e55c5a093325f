/*
 * Answers only AccountManager's authenticator binding: for that action it returns the binder of
 * one ElderixAuthenticator, created lazily and kept in a static field, and for any other action it
 * returns null.
 */
package com.elderix.intandroid.amzlogin.loginscreens.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.ElderixAuthenticator;

public class TktnAccountAuthService extends Service {
    private static ElderixAuthenticator authenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if (authenticator == null) {
                authenticator = new ElderixAuthenticator(this);
            }
            ret = authenticator.getIBinder();
        }
        return ret;
    }
}

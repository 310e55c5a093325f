package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginForm;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;
import com.elderix.intandroid.amzlogin.loginscreens.auth.TktnAccountAuthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import unnamed.AccountManager2;

/** Sign in with email and password; a wrong password and an empty email. */
@RunWith(AppProcess.class)
public class SignInJob extends AppJob {

    /** A fresh install: the welcome screen, "Already a user? Sign in", the form. */
    private void openSignInForm() throws Exception {
        run = AppRun.noAccount();
        Backend.account("cid@mail.example", "right-pass", "+12125550133");
        run.waitForScreen(AmazonLoginStart.class);
        run.clickLink("tkti://already_a");
        run.waitForScreen(AmazonLoginForm.class);
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        openSignInForm();
        run.type(R.id.alf_email, "cid@mail.example").type(R.id.alf_password, "right-pass");
        run.click("Sign in");
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        assertEquals(5, tabs.getActionBar().getTabCount());
        assertTrue(Backend.isOnline("cid@mail.example"));
        assertEquals("cid@mail.example", AccountManager2.INSTANCE.getAccounts().get(0).getUsername());
    }

    /**
     * Android's Settings, Accounts, "Add account": the system binds the app's authenticator service,
     * asks it to add an account and starts the screen it answers with.
     */
    @Test
    public void signInFromAndroidsAddAccount() throws Exception {
        run = AppRun.noAccount();
        Backend.account("cid@mail.example", "right-pass", "+12125550133");
        run.waitForScreen(AmazonLoginStart.class);
        String type = RuntimeEnvironment.getApplication().getString(R.string.tktn_google_account_type);

        run.startActivity(addAccount(type));
        run.waitForScreen(AmazonLoginForm.class);
        run.type(R.id.alf_email, "cid@mail.example").type(R.id.alf_password, "right-pass");
        run.click("Sign in");
        run.waitForScreen(ElderixTabsMain.class);
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals("cid@mail.example", accounts[0].name);

        // a second account is refused
        run.startActivity(addAccount(type));
        run.follow();
        assertEquals("Only one account is supported", ShadowToast.getTextOfLatestToast());
        run.waitForScreen(ElderixTabsMain.class);
    }

    /** What the account manager does for "Add account": the authenticator's answer, the screen to start. */
    private static Intent addAccount(String type) throws Exception {
        // the caller, here as on a device, is the system's account manager, which holds this permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        TktnAccountAuthService service = Robolectric.setupService(TktnAccountAuthService.class);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        final Bundle[] answer = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, type, null, null, new Bundle());
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void wrongPasswordShowsTheFailure() throws Exception {
        openSignInForm();
        run.type(R.id.alf_email, "cid@mail.example").type(R.id.alf_password, "wrong-pass");
        run.click("Sign in");
        run.waitUntil("the failure is shown", () -> {
            run.follow();
            return run.screen() instanceof AmazonLoginForm
                    && run.screen().findViewById(R.id.alf_failure_text).isShown()
                    && ((android.widget.TextView) run.screen().findViewById(R.id.alf_failure_text)).length() > 0;
        });
        run.print();
        assertTrue(!Backend.isOnline("cid@mail.example"));
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyAttempt() throws Exception {
        openSignInForm();
        run.type(R.id.alf_password, "right-pass");
        run.click("Sign in");
        assertEquals("Empty email or password. Please enter email and password.", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager2.INSTANCE.getAccounts().isEmpty());
        run.print();
    }
}

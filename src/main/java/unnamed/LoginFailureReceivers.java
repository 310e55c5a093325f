/*
 * Turns a login-failure broadcast into the next login screen. It looks up the failed account
 * session by the "world_index" extra and picks a screen class from the account type and whether
 * captcha data came along. It then starts that screen with the failure details copied over. A
 * missing index, read as -1, or no running service leads to AmazonLoginForm.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginForm;
import com.elderix.intandroid.ui.login.AccountCaptcha;
import com.elderix.intandroid.ui.login.FacebookDeauth;
import com.elderix.intandroid.ui.login.NewAccount;

public final class LoginFailureReceivers {
	public static final BroadcastReceiver receiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String captchaUrl = intent.getStringExtra("CAPTCHA_URL");
			String captchaToken = intent.getStringExtra("CAPTCHA_TOKEN");
			
			int worldIndex = intent.getIntExtra("world_index", -1);
			
			AccountSession world = null;
			if(ElderixApplication.getXmppService() != null  && worldIndex >= 0) {
				world = ElderixApplication.getXmppService().getWorld(worldIndex);
			}
			
			Class<?> next = null;

			if(world != null) {
				// Facebook accounts go to FacebookDeauth and SipElderix accounts to
				// AmazonLoginForm; other types go to AccountCaptcha only when both captcha extras
				// are present, otherwise to NewAccount.
				if(world.login.getType() == AccountType.Facebook) {
					next = FacebookDeauth.class;
				} else if(world.login.getType() == AccountType.SipElderix) {
					next = AmazonLoginForm.class;
				} else if(captchaToken == null || captchaUrl == null)
					next = NewAccount.class;
				else
					next = AccountCaptcha.class;
			} else {
				next = AmazonLoginForm.class;
			}
			
			String failureReason = intent.getStringExtra("FAILURE_REASON");
			String fError = intent.getStringExtra("FAILURE_CODE");
			String fErrorDetails = intent.getStringExtra("FAILURE_MESSAGE");
			boolean fbLoginFail = intent.getBooleanExtra("fb_login_fail",false);
			String fbLoginFailPerm = intent.getStringExtra("fb_login_fail_perm");
			
			Intent nextIntent = new Intent(ctx, next);
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity.
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextIntent.putExtra("FAILED", true);
			nextIntent.putExtra("FAILURE_REASON", failureReason);
			nextIntent.putExtra("fb_login_fail", fbLoginFail);
			if(fbLoginFailPerm != null)
				nextIntent.putExtra("fb_login_fail_perm", fbLoginFailPerm);
			if(fError != null)
				nextIntent.putExtra("FAILURE_CODE", fError);
			if(fErrorDetails != null)
				nextIntent.putExtra("FAILURE_MESSAGE", fErrorDetails);
			// The index is passed on even when it is -1.
			nextIntent.putExtra("world_index", worldIndex);
			
			// Captcha data is forwarded only as a pair, the same check that chose AccountCaptcha.
			if (captchaToken != null && captchaUrl != null) {
				nextIntent.putExtra("CAPTCHA_TOKEN", captchaToken);
				nextIntent.putExtra("CAPTCHA_URL", captchaUrl);
			}
			ctx.startActivity(nextIntent);
		}
	};
}

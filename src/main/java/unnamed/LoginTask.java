/*
 * Runs after a successful login when queued by FacebookManager.queueLogin. It requests the user's
 * profile fields from the Graph me endpoint and lets MeRequestCallback store them, passing
 * forceRefresh as that callback's updateSession flag and successTask as its finish task. With no
 * current token, it logs a warning and sends no request.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

final class LoginTask implements Runnable {
    private FacebookManager owner;
    private Activity activity;
    private boolean forceRefresh;
    private Runnable successTask;

    LoginTask(FacebookManager owner, Activity activity, boolean forceRefresh,
            Runnable successTask) {
        this.owner = owner;
        this.activity = activity;
        this.forceRefresh = forceRefresh;
        this.successTask = successTask;
    }

    @Override
    public final void run() {
        final Runnable failureTask = null;
        final String accessToken2 = owner.getAccessToken();
    
        if (StringUtils.isEmpty(accessToken2)) {
            FacebookManager.LOG.warn("fbdebug: No access token yet");
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }
    
        final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new MeRequestCallback(owner, failureTask, forceRefresh,
                        accessToken2, activity, successTask));
    
        final Bundle parameters = new Bundle();
        // The verified field feeds UserProfile.isVerified, which hasRequiredPermissions consults.
        parameters.putString("fields",
                "id,name,email,birthday,first_name,last_name,gender,verified");
        request.setParameters(parameters);
        request.executeAsync();
    }
}

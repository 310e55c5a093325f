/*
 * Runs after a successful login when queued by FacebookManager.queueProfileFetch. It requests the
 * user's profile fields from the Graph me endpoint and hands the result to MeRequestCallback, with
 * updateSession false so the XMPP service is not called. successTask becomes the finish task and
 * failureTask handles errors. Without a current token, it runs failureTask and sends no request.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

final class PostLoginTask implements Runnable {

    private FacebookManager owner;
    private Activity activity;
    private Runnable successTask;
    private Runnable failureTask;

    PostLoginTask(FacebookManager owner, Activity activity,
            Runnable successTask, Runnable failureTask) {
        this.owner = owner;
        this.activity = activity;
        this.successTask = successTask;
        this.failureTask = failureTask;
    }

    @Override
    public final void run() {
        final String accessToken2 = owner.getAccessToken();

        if (StringUtils.isEmpty(accessToken2)) {
            FacebookManager.LOG.warn("fbdebug: No access token yet");
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }

        // The request is built from the SDK's current AccessToken object, and the token string
        // checked above is passed along to MeRequestCallback.
        final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new MeRequestCallback(owner, failureTask, false, accessToken2,
                        activity, successTask));

        final Bundle parameters = new Bundle();
        parameters.putString("fields",
                "id,name,email,birthday,first_name,last_name,gender,verified");
        request.setParameters(parameters);
        request.executeAsync();

    }

}

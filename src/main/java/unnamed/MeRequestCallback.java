/*
 * Handles the Graph me response requested by LoginTask and PostLoginTask. It requires name and id,
 * copies the profile into UserProfile, records the id on FacebookManager and in AppSettings,
 * optionally calls the XMPP service, and then runs finishTask. A null result or a JSON read
 * failure runs failureTask instead and skips every later step.
 */
package unnamed;

import android.app.Activity;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import org.json.JSONException;
import org.json.JSONObject;

final class MeRequestCallback implements GraphRequest.GraphJSONObjectCallback {
    private FacebookManager owner;
    private Runnable failureTask;
    private boolean updateSession;
    private String accessToken;
    private boolean done;
    private Activity activity;
    private Runnable finishTask;

    MeRequestCallback(FacebookManager owner, Runnable failureTask,
            boolean updateSession, String accessToken, Activity activity, Runnable finishTask) {
        this.owner = owner;
        this.failureTask = failureTask;
        this.updateSession = updateSession;
        this.accessToken = accessToken;
        done = false;
        this.activity = activity;
        this.finishTask = finishTask;
    }

    @Override
    public final void onCompleted(final JSONObject jsonResult,
            final GraphResponse response) {
        // With no JSON object there is no profile to read, so only failureTask runs.
        if (jsonResult == null) {
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }
    
        final String facebookId;
    
        try {
            // fails when the name is missing
            jsonResult.getString("name");
            facebookId = jsonResult.getString("id");
    
            final UserProfile myProfile = UserProfile.INSTANCE;
            // updateFromJson throws JSONException when id, first_name, last_name or gender is
            // absent. That lands in the catch below, so owner.facebookId and AppSettings stay
            // unchanged.
            myProfile.updateFromJson(jsonResult);
    
        } catch (JSONException e) {
            FacebookManager.LOG.warn("fbdebug: Cannot get name and fbid", e);
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }
    
        owner.facebookId = facebookId;
        // Persisted so that the next FacebookManager instance starts with this id.
        AppSettings.instance.setMyFbId(facebookId);
    
        if (updateSession) {
            ElderixApplication.getXmppService();
            XmppService.placeholder();
        }
    
        if (finishTask != null) {
            finishTask.run();
        }
    }

}

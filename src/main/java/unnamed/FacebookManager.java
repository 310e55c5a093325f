/*
 * Coordinates Facebook login for the app through one shared instance. It initialises the SDK on
 * demand, checks the current access token's granted and declined permissions against a required
 * subset, and queues work to run once a login finishes. Callers such as validateAccount,
 * queueProfileFetch and requireLogin fill postLoginTasks and failureTasks, and validateAccount may
 * also start a login. LoginCallback, registered in initialize, drains one list or the other when
 * handleActivityResult forwards the login result. The validationInProgress flag, shared with
 * ValidateTask and DeletePermissionsCallback, stops validateAccount from starting a second
 * validation login while one is pending.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.elderix.intandroid.Loading;
import com.elderix.intandroid.ElderixTabsMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Facebook login, permission checks and profile lookup
 *
 */
public class FacebookManager {

    /**
     * Package-visible so that the callback and task classes log through the same logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(FacebookManager.class);

    /**
     * Permissions requested at login
     * 
     */
    public static final String[] READ_PERMISSIONS = new String[] {
            "public_profile", "user_birthday", "email", "user_friends", "user_about_me"
    };

    // permissions the account must not have declined
    private static String[] REQUIRED_PERMISSIONS = new String[] {
            "public_profile", "user_birthday", "email", "user_friends"
    };

    /**
     * Created when the class loads, so the constructor reads the stored id from AppSettings at
     * that moment.
     */
    public static final FacebookManager INSTANCE = new FacebookManager();

    /**
     * Stays null until initialize runs; while it is null, handleActivityResult forwards nothing,
     * so no LoginCallback method fires.
     */
    private CallbackManager callbackManager;
    /**
     * Set when a login is started by validateAccount; cleared by ValidateTask on success, by
     * DeletePermissionsCallback, after a cancel or error, or when the queued tasks are cleared.
     */
    boolean validationInProgress = false;

    /**
     * LoginCallback.onSuccess posts these to the UI thread and then clears the list. Each
     * clearTasks call empties it.
     */
    final List<Runnable> postLoginTasks = new ArrayList<Runnable>();
    /**
     * LoginCallback.onCancel or onError posts these to the UI thread and then clears the list.
     * Only validateAccount adds to it.
     */
    final List<Runnable> failureTasks = new ArrayList<Runnable>();

    /**
     * Package-visible so that MeRequestCallback can store the id it reads from the profile
     * response.
     */
    String facebookId;

    /**
     * Starts with the id last saved through AppSettings, so getFacebookId has a value before any
     * profile fetch in this run.
     */
    private FacebookManager() {
        facebookId = AppSettings.instance.getMyFbId();
    }

    /**
     * Creates a new CallbackManager and registers a new LoginCallback with the shared
     * LoginManager. Each path here that calls FacebookSdk.sdkInitialize calls this right after it.
     */
    public final void initialize() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new LoginCallback(this));
    }

    public final String getFacebookId() {
        return facebookId;
    }

    /**
     * Returns null when the SDK has no current token.
     */
    public static String getAccessToken() {
        if (AccessToken.getCurrentAccessToken() != null) {
            return AccessToken.getCurrentAccessToken().getToken();
        }
        return null;
    }

    /**
     * Drops every queued post-login and failure task and resets validationInProgress, so any
     * pending validation's callbacks are abandoned.
     */
    final void clearTasks() {
        postLoginTasks.clear();
        failureTasks.clear();
        validationInProgress = false;
    }

    /**
     * Decides whether the current Facebook account passes hasRequiredPermissions and reports the
     * outcome through successTask or failureTask. With a token, it answers at once, or deletes the
     * app's permissions and logs out when the check fails. Without a token, it runs failureTask
     * immediately. Then, unless a validation is already pending, it starts a login whose outcome
     * is handled by ValidateTask or by the queued failure tasks.
     */
    public final void validateAccount(final Activity activity,
            final Runnable successTask, final Runnable failureTask) {
        Activity act = activity;

        // Without an activity, neither SDK initialisation nor a login can be started, so the
        // failure path runs right away.
        if (act == null) {
            LOG.info("fbdebug: activity is null; let server verify the account");
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }

        // Initialises the SDK and registers the login callback on first use, so the token can be
        // read below.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(act);
            initialize();
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            if (hasRequiredPermissions()) {
                // Runs successTask without a null check, so callers must pass one whenever a token
                // may already exist.
                successTask.run();
            } else {
                LOG.info("fbdebug : failed permission check; calling delete fb permissions");
                // The delete request is sent with the token captured inside deletePermissions, and
                // the local login is cleared right after. The outcome arrives later through
                // DeletePermissionsCallback.
                deletePermissions(act, successTask, failureTask);
                LoginManager.getInstance().logOut();
            }
            return;
        }
        LOG.info("fbdebug token is null");
        // On the no-token path, failureTask runs now. It is also wrapped in a CancelTask below, so
        // it runs again if the login is cancelled or fails, and ValidateTask runs it again if the
        // login ends without the required permissions.
        if (failureTask != null) {
            failureTask.run();
        }

        // A pending validation keeps its own queued tasks. This call's tasks are not queued, so
        // only the immediate failureTask above reaches this caller.
        if (validationInProgress) {
            LOG.warn("fbdebug: account validation is already in progress");
            return;
        }

        // Clears both queues before queueing, so any tasks left by queueProfileFetch or queueLogin
        // are dropped.
        clearTasks();
        this.validationInProgress = true;

        postLoginTasks.add(new ValidateTask(this, successTask, failureTask));
        // Added ahead of the CancelTask, so in list order the flag is cleared before the caller's
        // failureTask is handed to the UI thread.
        failureTasks.add(new Runnable() {
            @Override
            public void run() {
                validationInProgress = false;
            }
        });
        failureTasks.add(new CancelTask(failureTask));
        // Starts the SDK login UI. The result comes back through handleActivityResult to
        // LoginCallback, which runs postLoginTasks on success and failureTasks on cancel or error.
        LoginManager.getInstance().logInWithReadPermissions(act,
                Arrays.asList(READ_PERMISSIONS));
    }

    /**
     * Static, so it clears the SDK login without touching this instance's queues or
     * validationInProgress.
     */
    public static void logout() {
        LOG.info("fbdebug: call logout");
        LoginManager.getInstance().logOut();
    }

    /**
     * Replaces any queued tasks, including a pending validation's, with a single PostLoginTask.
     * This method starts no login, so the task waits for the next LoginCallback.onSuccess.
     */
    public final void queueProfileFetch(final Activity activity,
            Runnable successTask, Runnable failureTask) {
        clearTasks();
        LOG.info("fbdebug: Adding post task whoamI");
        postLoginTasks.add(new PostLoginTask(this, activity, successTask,
                failureTask));
    }

    /**
     * Register a profile fetch after login without touching the XMPP service
     * 
     * @param activity
     * @param doneCallback
     */
    public final void requireLogin(final Activity activity,
            final Runnable doneCallback) {
        queueLogin(activity, false, doneCallback);
    }

    /**
     * Register a profile fetch after login that also touches the XMPP service
     * 
     * @param activity
     */
    public final void requireVerifiedLogin(final Activity activity) {
        queueLogin(activity, true, null);
    }

    /**
     * Replaces the queue with one LoginTask whose flag decides whether MeRequestCallback calls the
     * XMPP service. Like queueProfileFetch, it starts no login itself.
     */
    private void queueLogin(final Activity activity,
            final boolean updateSession, final Runnable callback) {
        clearTasks();
        postLoginTasks.add(new LoginTask(this, activity, updateSession,
                callback));
    }

    /**
     * Must be called from the hosting activity's onActivityResult so that the CallbackManager can
     * deliver the login outcome to LoginCallback. The activity argument is only logged.
     */
    public final void handleActivityResult(final Activity activity,
            int requestCode, int resultCode, Intent data) {
        LOG.info("fbdebug: onActivityResult: activity {}, requestCode={}",
                activity, requestCode);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * deletes the existing permissions for the user who is logged in
     * 
     * @param act
     */
    public final void deletePermissions(final Activity act,
            final Runnable successTask, final Runnable failureTask) {

        LOG.info("fbdebug: inside delete fb permissions");

        Activity activity = act;

        // Falls back to the main tabs activity and then the loading activity, so SDK
        // initialisation can still happen when the caller passes no activity.
        if (activity == null) {
            activity = ElderixTabsMain.getInstance();
            if (activity == null) {
                activity = Loading.getInstance();
            }
        }

        // With the SDK uninitialised and no activity to initialise it with, no token can be read,
        // so failure is reported at once.
        if (!FacebookSdk.isInitialized()) {
            if (activity != null) {
                FacebookSdk.sdkInitialize(activity);
                initialize();
            } else {
                if (failureTask != null) {
                    failureTask.run();
                }
                return;
            }
        }
        // The token is captured once here, so the request keeps it even though validateAccount
        // logs out right after this returns.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LOG.info("fbdebug: accesstoken is null; return");
            if (failureTask != null) {
                failureTask.run();
            }
            return;
        }
        // Sends a DELETE to me/permissions asynchronously. DeletePermissionsCallback later runs
        // successTask when the response has no error, or failureTask otherwise.
        final GraphRequest permDelRequest = GraphRequest.newDeleteObjectRequest(
                accessToken, "me/permissions", new DeletePermissionsCallback(
                        this, successTask, failureTask));
        permDelRequest.executeAsync();
    }

    /**
     * If any required permission is missing from the granted set, the check fails only when one of
     * them is explicitly declined. For example, grants of public_profile and email with
     * user_friends declined give false, while the same grants with nothing declined give true. If
     * every required permission is granted, the result is the verified flag last stored in
     * UserProfile.
     */
    static boolean hasRequiredPermissions() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return false;
        }
        final Set<String> grantedPermissions = AccessToken
                .getCurrentAccessToken().getPermissions();
        final Set<String> declinedPermissions = AccessToken
                .getCurrentAccessToken().getDeclinedPermissions();

        if (!grantedPermissions.containsAll(Arrays
                .asList(REQUIRED_PERMISSIONS))) {

            LOG.info("fbdebug: does not contain all permissions");
            for (final String declinedPermission : declinedPermissions) {
                LOG.info("fbdebug: user declined permission for {}",
                        declinedPermission);
                if (Arrays.asList(REQUIRED_PERMISSIONS).contains(
                        declinedPermission)) {
                    LOG.info("fbdebug: FB account permission returning false");
                    return false;
                }
            }

            LOG.info("fbdebug: FB account permission returning true");
            return true;
        }
        LOG.info("fbdebug: contains all permissions; return true");
        if (UserProfile.INSTANCE.isVerified()) {
            return true;
        }

        LOG.info("fbdebug: FB account is not a verified one; returning false");
        return false;

    }

    /**
     * Returns the required permissions the current token lists as declined, each followed by ", ".
     * For example, a declined email alone gives "email, ". Returns null when none are declined or
     * when no token is available.
     */
    public final String getDeclinedRequiredPermissions() {
        final StringBuffer buffer = new StringBuffer();
        // Uses the main tabs or loading activity rather than a caller's, so it returns null when
        // neither exists and the SDK is not yet initialised.
        Activity activity = ElderixTabsMain.getInstance();
        if (activity == null) {
            activity = Loading.getInstance();
        }

        if (!FacebookSdk.isInitialized()) {
            if (activity != null) {
                FacebookSdk.sdkInitialize(activity);
                initialize();
            } else {
                return null;
            }
        }

        if (AccessToken.getCurrentAccessToken() == null) {
            if (activity != null) {
                // Starts a login UI. Its result arrives later through handleActivityResult, so the
                // check below reads the token as it stands before that login can have completed.
                LoginManager.getInstance().logInWithReadPermissions(activity,
                        Arrays.asList(READ_PERMISSIONS));
            }
            if (AccessToken.getCurrentAccessToken() == null) {
                return null;
            }
        }

        final Set<String> declinedPermissions = AccessToken
                .getCurrentAccessToken().getDeclinedPermissions();
        for (final String declinedPermission : declinedPermissions) {
            if (Arrays.asList(REQUIRED_PERMISSIONS).contains(
                    declinedPermission)) {
                buffer.append(declinedPermission).append(", ");
            }
        }

        String perms = null;
        if (buffer.length() > 0) {
            LOG.info("fbdebug: returning declined permissions as: {}",
                    buffer.toString());
            perms = buffer.toString();
        }
        return perms;
    }

    /**
     * 
     * @return true if validated, false if unverified
     */
    public final boolean isAccountValidated() {

        // Uses the same activity fallback and login request as getDeclinedRequiredPermissions, but
        // answers with hasRequiredPermissions. It returns false when the SDK cannot be initialised
        // or no token exists right after the login request.
        LOG.info("fbdebug: inside isAccountValidatedWithPermissions :");
        Activity activity = ElderixTabsMain.getInstance();

        if (activity == null) {
            activity = Loading.getInstance();
        }
        if (!FacebookSdk.isInitialized()) {
            if (activity != null) {
                FacebookSdk.sdkInitialize(activity);
                initialize();
            } else {
                LOG.info("fbdebug: Can't verify permissions because activity is null");
                return false;
            }
        }
        if (AccessToken.getCurrentAccessToken() == null) { // if access token is
                                                           // null
            if (activity != null) {
                LoginManager.getInstance().logInWithReadPermissions(activity,
                        Arrays.asList(READ_PERMISSIONS)); // force a login
                                                          // request
            }
            if (AccessToken.getCurrentAccessToken() == null) { // still if the
                                                               // access
                                                               // token is null
                                                               // we return
                                                               // false
                return false;
            } else {
                return hasRequiredPermissions();
            }
        }

        return hasRequiredPermissions();
    }
}

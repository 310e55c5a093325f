/*
 * Receives the login outcome delivered by FacebookManager's CallbackManager and drains the
 * manager's shared task lists. Success installs the new access token as current and posts every
 * postLoginTasks entry to the UI thread; cancel and error post every failureTasks entry instead.
 * Each handler clears only the list it ran, so the other list stays queued until
 * FacebookManager.clearTasks runs.
 */
package unnamed;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

final class LoginCallback implements FacebookCallback {

    private FacebookManager owner;

    LoginCallback(FacebookManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Object result) {
        // The raw FacebookCallback type hands over an Object, which registration with LoginManager
        // makes a LoginResult.
        LoginResult loginResult = (LoginResult) result;
        AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

        FacebookManager.LOG.info("fbdebug: Running tasks {}", owner.postLoginTasks);
        for (Runnable task : owner.postLoginTasks) {
            UiThreads.instance.runOnUi(task, true);
        }
        owner.postLoginTasks.clear();
    }

    @Override
    public final void onCancel() {
        FacebookManager.LOG.info("fbdebug: Running tasks {}", owner.failureTasks);
        for (Runnable task : owner.failureTasks) {
            UiThreads.instance.runOnUi(task, true);
        }
        owner.failureTasks.clear();
    }

    @Override
    public final void onError(FacebookException e) {
        FacebookManager.LOG.error(
                "fbdebug: login error : {}", e.getMessage());
        FacebookManager.LOG.info("fbdebug: Running tasks {}", owner.failureTasks);
        for (Runnable task : owner.failureTasks) {
            UiThreads.instance.runOnUi(task, true);
        }
        owner.failureTasks.clear();
    }
}

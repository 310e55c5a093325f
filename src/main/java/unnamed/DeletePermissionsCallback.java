/*
 * Receives the Graph API response to the permission-delete request sent by
 * FacebookManager.deletePermissions. It clears the manager's validationInProgress flag, then runs
 * successTask when the response carries no error, or failureTask otherwise. Either task may be
 * null.
 */
package unnamed;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

final class DeletePermissionsCallback implements GraphRequest.Callback {

    private Runnable failureTask;
    private FacebookManager owner;   
    private Runnable successTask;
    DeletePermissionsCallback(FacebookManager owner, Runnable successTask, Runnable failureTask) {
        this.owner = owner;
        this.successTask = successTask;
        this.failureTask = failureTask;
    }

    @Override
    public final void onCompleted(final GraphResponse response) {

        FacebookManager.LOG.info("fbdebug: received delete response {}", response);
        // The flag is cleared before either task runs, so a task may start a new validation.
        owner.validationInProgress = false;
        if (response.getError() == null) {
            if (successTask != null) {
                successTask.run();
            }
        } else {
            if (failureTask != null) {
                failureTask.run();
            }
        }
    }

}

/*
 * Runs through the UI thread after the login started by validateAccount succeeds. When
 * hasRequiredPermissions passes, it clears the manager's queues and validation flag before running
 * successTask; otherwise it runs failureTask.
 */
package unnamed;

final class ValidateTask implements Runnable {

    private FacebookManager owner;
    private Runnable successTask;
    private Runnable failureTask;

    ValidateTask(FacebookManager owner, Runnable successTask,
            Runnable failureTask) {
        this.owner = owner;
        this.successTask = successTask;
        this.failureTask = failureTask;
    }

    @Override
    public final void run() {
        if (owner.hasRequiredPermissions()) {
            owner.clearTasks();
            owner.validationInProgress = false;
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

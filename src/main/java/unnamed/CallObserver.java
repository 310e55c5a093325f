/*
 * Receives errors, changed audio settings, acceptance and termination for the one call passed to
 * its constructor.
 */
package unnamed;

public abstract class CallObserver {
    protected final Call session;

    public CallObserver(Call call) {
        this.session = call;
    }

    public abstract void onError(int errorCode);

    public abstract void onParamsChanged(AudioSettings audioParamsObj);

    protected abstract void onAccepted();

    protected abstract void onTerminated();
}

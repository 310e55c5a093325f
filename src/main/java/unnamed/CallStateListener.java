/*
 * Callback told of each CallEvent on a call, together with the handler that raised it.
 */
package unnamed;

public abstract interface CallStateListener {

    public abstract void onStateChanged(CallSessionHandler stack, Call callHolder, CallEvent event);
}

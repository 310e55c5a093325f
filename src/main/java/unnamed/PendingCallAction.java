/*
 * Final-field holder bundling a handler, a call and the follow-up runnable that
 * discoverLocalCandidates registers with ReachabilityChecker.
 */
package unnamed;

public final class PendingCallAction {
    public final CallSessionHandler manager;
    public final Call call;
    public final Runnable action;

    public PendingCallAction(
	final CallSessionHandler manager, final Call call,
	final Runnable action) {
	this.manager = manager;
	this.call = call;
	this.action = action;
    }
}

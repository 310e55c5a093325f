package unnamed;

/**
 * Destination of a transition, reached through a connection.
 */
public interface TransitionTarget {
	XmppConnection getTarget();
}

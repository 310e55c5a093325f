package unnamed;

/**
 * Thrown by a handler; its message becomes the body of the error reply.
 */
@SuppressWarnings("serial")
public final class HandlerException extends Exception {
}

package unnamed;

/**
 * Thrown by a handler; its message becomes the body of the error reply. XmlParser wraps what its
 * XmlHandler throws in one.
 */
@SuppressWarnings("serial")
public final class HandlerException extends Exception {

	HandlerException(final Exception exception) {
		super(exception);
	}

	/**
	 * The handler's exception that this one wraps.
	 */
	public Exception getException() {
		return (Exception) getCause();
	}
}

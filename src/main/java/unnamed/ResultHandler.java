package unnamed;

/**
 * Callback interface receiving a single value
 */
public interface ResultHandler<T> {
	/**
	 * @param result
	 * 		the result that need to be processed
	 */
	void accept(T result);
}

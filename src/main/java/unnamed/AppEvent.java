/*
 * Base event stamped with its creation time in milliseconds and serialisable to XML.
 */
package unnamed;

public abstract class AppEvent {
	protected final long timestamp = System.currentTimeMillis();

	public abstract String toXml();
}

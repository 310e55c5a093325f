/*
 * Holds the default event tracker type, which is HTTP.
 */
package unnamed;

public final class TrackerDefaults {
	public static final TrackerType defaultTrackerType = TrackerType.HTTP;
}

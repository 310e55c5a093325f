/*
 * Enumerates share channels, including SMS, email and group creation.
 */
package unnamed;

public enum ShareType {
	SMS,
	EMAIL,
	FB_CHAT,
	FB_WALL,
	GROUP_CREATE
}

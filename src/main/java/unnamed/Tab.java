/*
 * Tabs, listed as Chat, Contacts, Recents and Details.
 */
package unnamed;

public enum Tab {
	Chat, Contacts, Recents, Details
}

/*
 * Seven tab kinds; TabletTabsAdapter treats INVITE differently outside portrait.
 */
package unnamed;

public enum TabType {
    SETTINGS, CONTACTS, DIALPAD, CALLS, MESSAGES, FAVORITES, INVITE
}

/*
 * Notification row item: true selects the show-notification toggle, false the audio toggle.
 */
package unnamed;

public final class NotificationItem2 {
    public boolean showNotification;
}

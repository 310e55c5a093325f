/*
 * Describes one per-account notification checkbox: the account, its index used to build the
 * checkbox tag, and whether the box toggles sound or visual alerts.
 */
package unnamed;

public final class NotificationItem {

        final Account2 account; 
        final int index;  
		final NotificationType type;
  
		public NotificationItem(Account2 account, int index, NotificationType type) {
			this.account = account;
			this.index = index;
			this.type = type;
		}
	}

/*
 * Background job that asks a GroupManager to clear unread state for a set of sender keys, logging
 * an IOException instead of throwing it.
 */
package unnamed;

import java.io.IOException;
import java.util.Set;

final class ClearSmsTask implements Runnable {
  private GroupManager smsStore;
  private Set smsKeys;

  ClearSmsTask(GroupManager m, Set s) {
    this.smsStore = m;
    this.smsKeys = s;
  }

  @Override
  public final void run() {
    try {
      this.smsStore.clearUnread(this.smsKeys);
    } catch (IOException e) {
      MessageHistory.LOG.error("Failed to clear sms messsages", e);
    }
  }
}

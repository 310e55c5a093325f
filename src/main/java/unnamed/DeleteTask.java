/*
 * Runs on its own thread, started by MessageHistory.clearAll, and erases a conversation's stored
 * files. A group conversation loses its inbox directory in the SmsSyncManager and the group
 * itself. Any other conversation passes each child Contact to DeleteCallback.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;

final class DeleteTask implements Runnable {
  final MessageHistory owner;

  DeleteTask(MessageHistory history) {
    this.owner = history;
  }

  @Override
  public final void run() {
    // A history with no contact has nothing to delete.
    if (this.owner.contact == null) {
      return;
    }

    // Look for group conversation folders
    if (this.owner.contact instanceof GroupContact) {
      XmppService s = ElderixApplication.getXmppService();
      SmsSyncManager sm = null;
      if (s != null) {
        sm = s.getSipWorld().host.findChild(SmsSyncManager.class);
      }
      // If no service is running, no group files are removed.
      if (sm != null) {
        File dir = sm.getInboxFile(MessageUtils.normalizeNumber(((GroupContact) this.owner.contact).getGroupId()));
        File[] files = dir.listFiles();
        if (files != null) {
          for (File file : files) {
            file.delete();
          }
        }
        dir.delete();

        // Also remove the group
        sm.deleteGroup(((GroupContact) this.owner.contact).getGroupId());
      }
    } else {
      // Delete all paths.
      this.owner.contact.forEachChild(Contact.class, new DeleteCallback(this));
    }
  }
}

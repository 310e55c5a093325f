/*
 * Visits each child contact of a conversation and deletes its stored message directories from
 * disk. Request contacts lose the inbox directory in their connection's GroupManager. Number
 * contacts lose one directory per phone number: on new-style accounts it comes from the SIP
 * world's SmsSyncManager, which also deletes that conversation; otherwise it comes from
 * ContactsModule.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;

final class DeleteCallback implements ChildVisitor {
  private DeleteTask owner;

  DeleteCallback(DeleteTask task) {
    this.owner = task;
  }

  @Override
  public final VisitResult apply(Object obj) {
    Contact presence = (Contact) obj;
    ConnectionHolder login = presence.presence;

    if (presence instanceof ContactRequest) {
      File path = login.findChild(GroupManager.class).getInboxFile(((ContactRequest) presence).getJid());
      File[] files = path.listFiles();
      // listFiles returns null when the path is missing or not a directory, so the loop is skipped
      // and only the directory delete is attempted.
      if (files != null) {
        for (File file : files) {
          file.delete();
        }
      }
      // The directory is deleted after its files because File.delete fails on a non-empty
      // directory.
      path.delete();
    } else if (presence instanceof NumberContact) {
      // Delete the SMS-only conversation path
      for (PhoneNumber number : ((NumberContact) presence).getNumbers()) {
        if (AppSettings.instance.isNewTktnAccount()) {
          SmsSyncManager sm = null;
          XmppService s = ElderixApplication.getXmppService();
          if (s != null && s.getSipWorld() != null) {
            sm = s.getSipWorld().host.findChild(SmsSyncManager.class);
          }
          // If the service or its SIP world is unavailable, nothing is deleted for this number.
          if (sm != null) {
            File dir = sm.getInboxFile(MessageUtils.normalizeNumber(number.getRawNumber()));
            File[] files = dir.listFiles();
            if (files != null) {
              for (File file : files) {
                file.delete();
              }
            }
            dir.delete();

            // Also remove the conversation
            sm.deleteMessage(number.getRawNumber());
          }
        } else {
          File dir = ContactsModule.getSmsMessageFile(MessageUtils.normalizeNumber(number.getRawNumber()));
          File[] files = dir.listFiles();
          if (files != null) {
            for (File file : files) {
              file.delete();
            }
          }
          dir.delete();
        }
      }
    }

    return VisitResult.CONTINUE;
  }
}

/*
 * Visitor used by MessageHistory.deleteMessageFiles. For each phone number of a number contact, it
 * maps the SMS directory to the normalized number. On new-style accounts with a reachable SIP
 * world it also maps the GroupManager inbox. Other contact kinds add nothing.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;
import java.util.Map;

final class SmsPathCollector implements ChildVisitor {
  private Map paths;

  SmsPathCollector(Map map) {
    this.paths = map;
  }

  @Override
  public final VisitResult apply(Object o) {
    Contact childobj = (Contact) o;

    if (childobj instanceof NumberContact) {
      GroupManager smsSync = null;
      if (AppSettings.instance.isNewTktnAccount()) {
        XmppService s = ElderixApplication.getXmppService();
        if (s != null) {
          smsSync = s.getSipWorld().host.findChild(GroupManager.class);
        }
      }

      // Add the SMS-only conversation path
      for (PhoneNumber number : ((NumberContact) childobj).getNumbers()) {
        String threadId = MessageUtils.normalizeNumber(number.getRawNumber());

        File smsp = ContactsModule.getSmsMessageFile(threadId);

        String storeThreadId = null;
        File storePath = null;
        if (smsSync != null) {
          storeThreadId = MessageUtils.normalizeNumber(number.getRawNumber());
          storePath = smsSync.getInboxFile(storeThreadId);
        }

        // Don't allow for duplicate entries
        if (!paths.containsKey(smsp)) {
          paths.put(smsp, threadId);
        }

        if (storePath != null) {
          if (!paths.containsKey(storePath)) {
            paths.put(storePath, storeThreadId);
          }
        }
      }
    }
    return VisitResult.CONTINUE;
  }
}

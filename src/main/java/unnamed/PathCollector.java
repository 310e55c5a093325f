/*
 * Visitor used by MessageHistory.loadFromDisk that fills a map from message directory to the id it
 * belongs to: an email, an account email or a normalized number. Request contacts add their
 * account's inbox on old-style accounts. After a SIP move they also add the SIP outbox and one
 * directory per converted account email. Number contacts add, after a SIP move on new-style
 * accounts, an outbox and per-account directories for each email of the owning contact. They then
 * add each phone number's SMS directory and, on new-style accounts, its SIP inbox.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;
import java.util.List;
import java.util.Map;

final class PathCollector implements ChildVisitor {
  private MessageHistory owner;
  private Map paths;

  PathCollector(MessageHistory owner, Map p) {
    this.owner = owner;
    this.paths = p;
  }

  @Override
  public final VisitResult apply(Object obj) {
    Contact presence = (Contact) obj;
    if (presence instanceof ContactRequest) {
      ConnectionHolder login = presence.presence;
      String email  = ((ContactRequest) presence).getJid();

      if (login != null && !AppSettings.instance.isNewTktnAccount()) {
        // Add the path of the account's message store.
        File path = login.findChild(GroupManager.class).getInboxFile(email);
        // If an earlier child already added this inbox, this child's visit ends here and its SIP
        // paths are skipped too. Traversal of the other children continues.
        if (!paths.containsKey(path)) {
          paths.put(path, email);
        } else {
          MessageHistory.LOG.info("Discarding messages from duplicate path: {}", path);
          return VisitResult.CONTINUE;
        }
      }

      if (AppSettings.instance.accountMovedSip) {
        final XmppService s = ElderixApplication.getXmppService();
        if ( s != null) {
          final GroupManager sm = s.getSipWorld().host.findChild(GroupManager.class);
          if (sm != null) {
            // Don't allow for duplicate entries
            File path = sm.getOutboxFile(email);
            if (!paths.containsKey(path)) {
              paths.put(path, email);
            } else {
              MessageHistory.LOG.info("Discarding messages from duplicate path: {}", path);
              return VisitResult.CONTINUE;
            }

            // Also include the per-account paths
            for (String e : AppSettings.instance.mConvertedAccountEmails) {
              File mmsPath = sm.getMessageFile(e, email);
              if (!paths.containsKey(mmsPath)) {
                paths.put(mmsPath, e);
              } else {
                MessageHistory.LOG.info("Discarding messages from duplicate path: {}", mmsPath);
                // Here break ends only the account-email loop, and the visit still returns
                // CONTINUE at the end. The matching check for number contacts returns instead.
                break;
              }
            }
          }
        }
      }
    } else if (presence instanceof NumberContact) {
      GroupManager sm = null;
      if (AppSettings.instance.isNewTktnAccount()) {
        XmppService s = ElderixApplication.getXmppService();
        if (s != null) {
          sm = s.getSipWorld().host.findChild(GroupManager.class);
        }
      }

      // sm is set only on new-style accounts, so this branch needs that flag as well as
      // accountMovedSip.
      if (AppSettings.instance.accountMovedSip && sm != null) {
        // Add the paths of the contact's email addresses
        List<ContactPoint> emails = owner.contact.getContactPoints(ContactAction.Email);
        if (emails != null && emails.size() > 0) {
          for (ContactPoint point : emails) {
            String email = point.getEmail();
            if (email != null) {
              File outbox = sm.getOutboxFile(email);
              if (!paths.containsKey(outbox)) {
                paths.put(outbox, email);
              } else {
                MessageHistory.LOG.info("Discarding messages from duplicate path: {}", outbox);
                return VisitResult.CONTINUE;
              }

              // Also include the per-account paths
              for (String e : AppSettings.instance.mConvertedAccountEmails) {
                File mmsPath = sm.getMessageFile(e, email);
                if (!paths.containsKey(mmsPath)) {
                  paths.put(mmsPath, e);
                } else {
                  MessageHistory.LOG.info("Discarding messages from duplicate path: {}", mmsPath);
                  return VisitResult.CONTINUE;
                }
              }
            }
          }
        }
      }

      // Add the SMS-only conversation path
      for (PhoneNumber number : ((NumberContact) presence).getNumbers()) {
        String threadId = MessageUtils.normalizeNumber(number.getRawNumber());

        File smsp = ContactsModule.getSmsMessageFile(threadId);

        String storeThreadId = null;
        File storePath = null;
        if (sm != null) {
          storeThreadId = MessageUtils.normalizeNumber(number.getRawNumber());
          storePath = sm.getInboxFile(storeThreadId);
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

package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Roster whose items are ContactRequest and whose presence entries are Presence, kept in a
 * ConcurrentHashMap.
 */
public class ContactNameUpdater extends CallNotifier
{

  public ContactNameUpdater(XmppConnection context, ConnectionHolder connection)
  {
    super(context, connection, new ConcurrentHashMap<>());
  }
  
  @Override
  protected final RosterItem createItem(String id) {
    return new ContactRequest(id);
  }

  @Override
  protected final RosterListener createPresence(RosterItem item, String id) {
    return new Presence(id);
  }
}

/*
 * Keeps an XMPP roster in step with the server for one connection. onStart wires three callbacks:
 * the xmpp-initialized event runs applyRosterVersion, presence stanzas reach handlePresence, and
 * roster set queries reach handleRosterResult, which passes each item element to
 * processRosterItem. Items live in the map handed to the constructor, and putItem adds them with a
 * ContactAdded notice; the loaded flag and rosterVersion track progress until onStop resets all
 * three. removeItem and subscribeItem send roster changes out, and subclasses supply item and
 * presence objects through createItem and createPresence.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Roster module. It keeps roster items in a map keyed by lowercased JID and applies roster pushes
 * and presence stanzas to them. Lookups for presences use ActivityThemer.getLowerCaseHost of the
 * sender, so keys must be stored in that same form.
 */
public abstract class CallNotifier<C extends RosterItem, R extends RosterListener>
    extends AbstractXmppModule implements ModuleHost {

  private static final Logger logger = LoggerFactory.getLogger(CallNotifier.class);
  private ConnectionHolder store;
  /**
   * Holds the same map the caller passed in; onStop clears it in place rather than replacing it.
   */
  private Map<String, C> items;
  private boolean loaded = false;
  /**
   * Lowercased host of the bound JID recorded by applyRosterVersion; null before the first call
   * and again after onStop.
   */
  private String rosterVersion;

  protected CallNotifier(XmppConnection connection, ConnectionHolder store,
      Map<String, C> items) {
    super(connection);
    this.store = store;
    this.items = items;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
    // The event is posted for true and false alike, so listeners must read isLoaded to learn
    // which.
    context.postEvent("loaded-xmpp-roster", null);
  }

  @Override
  public final boolean isLoaded() {
    return loaded;
  }

  @Override
  public final ConnectionHolder getRoute() {
    return store;
  }

  protected abstract C createItem(String from);

  protected abstract R createPresence(C item, String fullFrom);

  public static void prepare() {}

  @Override
  public void onStart() {
    super.onStart();

    context.addListener("xmpp-initialized", new RosterLoadListener(this));
    context.registerHandler("presence", new PresenceStanzaListener(this));
    query("set", "jabber:iq:roster",  new RosterQueryHandler(this));
  }

  /**
   * Compares the bound JID's lowercased host with the stored one. On the first call it only
   * records the host. If the host is the same, it calls remove on each item and leaves the map
   * entries in place. If the host differs, it empties the map and records the new host. In every
   * case the first-load event is posted afterwards.
   */
  protected final void applyRosterVersion() {
    String version = ActivityThemer.getLowerCaseHost(context.getBoundJid());
    if (rosterVersion == null) {
      rosterVersion = version;
    } else if (rosterVersion.equals(version)) {
      for (C item : items.values()) {
        item.remove();
      }
    } else {
      items.clear();
      rosterVersion = version;
    }
    ((XmppConnection2) context).isSecureLogin();
    context.postEvent("xmpp-roster-first-load", null);
  }

  public static void processRosterPacket(XmlElement p) {
    for (XmlElement xmlElement : p.children) {
      if (xmlElement.name.equals("item")) {
        ((CallNotifier) null).processRosterItem(xmlElement);
      }
    }
    ((CallNotifier) null).setLoaded(true);
  }

  /**
   * Returns true only when an unknown JID was created and added. Removals and updates of known
   * items return false. Example: a push for an unknown JID with subscription remove builds a
   * throwaway item and changes nothing.
   */
  private boolean processRosterItem(XmlElement xmlElement) {
    boolean firsttime = false;
    String from = xmlElement.attributes.get("jid");
    String key = from.toLowerCase(); // jid can be uppercase, it screw
                                     // up key lookup
    RosterItem item = items.get(key.toLowerCase());
    if (item == null) {
      item = createItem(key);
      firsttime = true;
    }

    SubscriptionType subscription = SubscriptionType.fromString(xmlElement.attributes
        .get("subscription"));
    if (subscription == SubscriptionType.Remove) {
      // A remove for a JID that is not in the map needs no map change.
      if (!firsttime) {
        items.remove(key);
      }
    } else {
      // The "name" attribute is stored through setNickname and the group child through setGroup.
      // subscribeItem writes them back the same way round, so change both places together.
      item.setSubscription(subscription);
      String nickname = xmlElement.attributes.get("name");
      // A missing or empty name attribute falls back to the local part of the item's name.
      if (StringUtils.isEmpty(nickname)) {
        item.setNickname(ActivityThemer.getLocalPart(item.getName()));
      } else {
        item.setNickname(nickname);
      }

      XmlElement gxml = xmlElement.getChild("group");
      
      if (gxml == null) {
        // A missing group child clears the group to "", not to null.
        item.setGroup("");
      } else {
        item.setGroup(gxml.text);
      }

      if (firsttime) {
        // new item, add to roster
        putItem((C) item);
      }
      return firsttime;
    }
    return false;
  }

  /**
   * Returns null when the query is missing or has no children, leaving the loaded flag untouched.
   * Otherwise it processes each item element, marks the roster loaded and returns an empty string.
   */
  protected final String handleRosterResult(XmlElement p) {
    XmlElement query = p.getChild("query");
    if (query == null || query.children == null || query.children.size() == 0) {
      return null;
    }

    for (XmlElement xmlElement : query.children) {
      if (xmlElement.name.equals("item")) {
        processRosterItem(xmlElement);
      }
    }
    setLoaded(true);
    return "";
  }

  /**
   * A new roster item joins the contacts list, as the address book's contacts do.
   */
  public void putItem(C item) {
    items.put(ActivityThemer.getLowerCaseHost(item.getName()), item);
    // Listeners receive the item inside a bundle under the key cnti, and the notice is sent
    // asynchronously.
    MessageDispatcher.instance.notifyAsync(this, "ContactAdded", MessageDispatcher.instance.createBunchWith("cnti", item));
  }

  protected final void handlePresence(XmlElement p) {
    // parse presence and call corresponding method in the contact or create a
    // new presence.
    
    String fullFrom = p.attributes.get("from");
    String from = ActivityThemer.getLowerCaseHost(fullFrom);
    C item = items.get(from);

    // A missing or empty type becomes "", which falls through to the last branch as an ordinary
    // presence.
    String typeAttribute = p.attributes.get("type");
    if (StringUtils.isEmpty(typeAttribute)) {
      typeAttribute = "";
    }

    R xmppPresence = null;

    if (typeAttribute.equals("unavailable")) {
      if (item == null) {
        return;
      }

      xmppPresence = createPresence(item, fullFrom);
      xmppPresence.onPresenceChanged(PresenceMode.Offline);

    } else if (typeAttribute.equals("subscribe")) {
      // subscription requests are not handled here
      if (item != null
          && (item.getSubscription() == SubscriptionType.Both || item.getSubscription() == SubscriptionType.To)) {
        // ignore, the roster is already added
        return;

      }
      // Every subscribe presence returns here, so the status, caps and photo steps below never run
      // for it.
      return;
    } else {

      if (item == null) {
        logger.info("Notification for client {} not in the roster", fullFrom);
        return;
      }

      xmppPresence = createPresence(item, fullFrom);
      // The show values away, chat, dnd and xa map to their modes. Any other text, an empty show
      // or a missing show gives Available.
      XmlElement showXml = p.getChild("show");
      if (showXml != null) {
        String show = showXml.text;
        if (!StringUtils.isEmpty(show)) {
          if (show.equals("away")) {
            xmppPresence.onPresenceChanged(PresenceMode.Away);
          } else if (show.equals("chat")) {
            xmppPresence.onPresenceChanged(PresenceMode.Chat);
          } else if (show.equals("dnd")) {
            xmppPresence.onPresenceChanged(PresenceMode.DnD);
          } else if (show.equals("xa")) {
            xmppPresence.onPresenceChanged(PresenceMode.ExtendedAway);
          } else {
            logger.info("Unknown status {} came for {}", show, fullFrom);
            xmppPresence.onPresenceChanged(PresenceMode.Available);
          }
        } else {
          // show = away|chat|away|dnd|xa
          xmppPresence.onPresenceChanged(PresenceMode.Available);
        }
      } else {
        xmppPresence.onPresenceChanged(PresenceMode.Available);
      }
    }

    // Only unavailable and ordinary presences reach this point, and both have set xmppPresence.
    // Status text goes to onGroupChanged, and empty or missing text is passed as null.
    XmlElement statusXml = p.getChild("status");
    if (statusXml != null) {
      String statusMessage = statusXml.text;
      if (!StringUtils.isEmpty(statusMessage)) {
        xmppPresence.onGroupChanged(statusMessage);
      } else {
        xmppPresence.onGroupChanged(null);
      }
    } else {
      xmppPresence.onGroupChanged(null);
    }

    XmlElement cxml = p.getChild("c");
    if (cxml != null) {
      // The ext attribute of the c child goes to onNameChanged; without that child, null is
      // passed.
      xmppPresence.onNameChanged(cxml.attributes.get("ext"));
    } else {
      xmppPresence.onNameChanged(null);
    }

    if (xmppPresence != null) {
      // The presence object is attached to the item through addListener for each presence handled
      // here.
      item.addListener(xmppPresence);

      // A non-empty photo hash is stored on the presence and is also passed to item.setPhotoHash.
      XmlElement vcard = p.getChild("x");
      if (vcard != null) {
        vcard = vcard.getChild("photo");
        if (vcard != null) {
          String hash = vcard.text;
          if (!StringUtils.isEmpty(hash)) {
            xmppPresence.onStatusChanged(hash);
            item.setPhotoHash(hash);
          }
        }
      }
    }
  }

  /**
   * Looks up by the exact key given, so callers must pass the lowercased host form that putItem
   * stores under.
   */
  public final C getItem(String from) {
    return items.get(from);
  }

  /**
   * Only sends a roster set with subscription remove; the map entry stays until a roster item with
   * that subscription reaches processRosterItem. The JID is the stored item's name when one is
   * found, otherwise the lowercased host of the argument's name.
   */
  public final void removeItem(C xmppRosterItem) throws IOException {
    String from = ActivityThemer.getLowerCaseHost(xmppRosterItem.getName());
    RosterItem item = items.get(from);
    String jid = item != null ? item.getName() : ActivityThemer.getLowerCaseHost(xmppRosterItem
        .getName());
    String query = "<query xmlns=\"jabber:iq:roster\"><item jid=\""
        + XmlEscaper.escapeHtml(jid) + "\" subscription=\"remove\"/></query>";
    context.sender.sendIq("set", null, query, null, null);
  }

  /**
   * Sends a roster set carrying the lowercased JID, the nickname and, when the group is non-null,
   * a group element; an empty group string still yields an empty group element. Only for JIDs not
   * yet in the map does it also send a subscribe presence to the unlowered name and add the item
   * locally.
   */
  public final void subscribeItem(RosterItem xmppRosterItem) throws IOException {
    String from = ActivityThemer.getLowerCaseHost(xmppRosterItem.getName());
    RosterItem item = items.get(from);

    context.sender
        .sendIq(
            "set",
            null,
            "<query xmlns=\"jabber:iq:roster\"><item jid=\""
                + XmlEscaper.escapeHtml(from)
                + "\" name=\""
                + XmlEscaper.escapeHtml(xmppRosterItem.getNickname())
                + "\">"
                + (xmppRosterItem.getGroup() != null ? ("<group>"
                    + XmlEscaper.escapeHtml(xmppRosterItem.getGroup()) + "</group>") : "")
                + "</item></query>", null, null);

    if (item == null) {
      context.sendPacket("<presence to=\"" + XmlEscaper.escapeHtml(xmppRosterItem.getName())
          + "\" type=\"subscribe\"/>", (byte) 1);

      // fall back to the local part of the jid
      if (xmppRosterItem.getNickname() == null || xmppRosterItem.getNickname().length() == 0) {
        // With no nickname set, the local part of the lowercased JID is used.
        xmppRosterItem.setNickname(ActivityThemer.getLocalPart(from));
      }
      putItem((C) xmppRosterItem);
    }
  }

  @Override
  public final void onStop() {
    // After this reset, the next applyRosterVersion takes its first-call branch and isLoaded
    // reports false until a roster result arrives.
    items.clear();
    rosterVersion = null;
    loaded = false;
    super.onStop();
  }
}

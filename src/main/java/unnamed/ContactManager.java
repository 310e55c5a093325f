/*
 * A process-wide singleton that holds every known contact as a ContactBunch, indexed under several
 * string keys, together with the bound accounts and the group map. Contacts arrive through
 * dispatcher events, which ContactEventHandler turns into addContact calls, and through the
 * getOrCreate methods, which build bunches marked visible on demand. RosterLoadedListener reads
 * the bindings and sets allRostersLoaded. The default account is registered and loading starts
 * only after setContext receives a non-null Context. clear and reload drop all indexes and
 * bindings; reload then re-adds the default account if a context is stored.
 */
package unnamed;

import android.content.Context;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactManager {
  static final Logger LOG = LoggerFactory.getLogger(ContactManager.class);
  public static final ContactManager INSTANCE = new ContactManager();
  
  /**
   * Package-visible so RosterLoadedListener can walk it to decide whether all rosters are loaded.
   */
  final ArrayList<AccountBinding> bindings = new ArrayList<AccountBinding>();
  /**
   * Filled by ContactEventHandler; the getOrCreate methods index the bunches they build but do not
   * add them here.
   */
  public final FilteredArrayCollection<ContactBunch> contacts = new FilteredArrayCollection<ContactBunch>();
  
  /**
   * Keyed by the JID of ContactRequest contacts in addContact, and by bare JIDs in
   * getOrCreateContact.
   */
  private final Map<String, ContactBunch> contactsByName = new HashMap<String, ContactBunch>();
  /**
   * Keyed by the group strings of NumberContact entries, and by the names given to
   * getOrCreateNameContact.
   */
  private final Map<String, ContactBunch> contactsByAlias = new HashMap<String, ContactBunch>();
  /**
   * Keyed by display name; a later bunch with the same display name replaces the earlier entry.
   */
  private final Map<String, ContactBunch> contactsByKey = new HashMap<String, ContactBunch>();
  /**
   * Keyed by raw or E.164 number strings; written through indexContact, except that indexAddress
   * writes it directly.
   */
  private final Map<String, ContactBunch> contactsByNumber = new HashMap<String, ContactBunch>();
  /**
   * Holds the same bunches as the number index, keyed by MessageUtils.normalizeNumber; within this
   * class only indexContact writes it.
   */
  private final Map<String, ContactBunch> contactsByNormalizedName = new HashMap<String, ContactBunch>();
  private final Map<String, ContactBunch> contactsById = new HashMap<String, ContactBunch>();
  /**
   * Lists the bunches competing for a number whose indexed holder is not visible: the first
   * challenger, then that holder, then later arrivals in order.
   */
  private final Map<String, List<ContactBunch>> pendingContactsByNumber = new HashMap<String, List<ContactBunch>>();
  /**
   * Written directly by ContactEventHandler, and through setGroup, getGroup and removeGroup, which
   * trim the key first.
   */
  final Map<String, GroupContact> groupsById = new HashMap<String, GroupContact>();
  
  private final EventListener2 eventListener;
  private final BunchListener<XmppConnection> rosterListener;
  /**
   * Set by RosterLoadedListener, which notifies listeners only when this flips to true.
   */
  boolean allRostersLoaded;
  
  public final boolean isAllRostersLoaded() {
    return allRostersLoaded;
  }
  
  /**
   * Runs once, when INSTANCE is created during class initialization, so the three actions are
   * registered before any instance method can be called.
   */
  private ContactManager() {
    eventListener = new ContactEventHandler(this);
    rosterListener = new RosterLoadedListener(this);
    MessageDispatcher.instance.register(eventListener, "ContactAdded", null);
    MessageDispatcher.instance.register(eventListener, "ManyContactAdded", null);
    MessageDispatcher.instance.register(eventListener, "MsgGroupAdded", null);
  }
  
  private Context context;
  
  /**
   * Only the first non-null context triggers addDefaultAccount; later calls replace the stored
   * context without adding another account. A null argument is ignored.
   */
  public final void setContext(Context context) {
    if(context != null) {
      boolean first;
      // The check and the store happen under one lock so two concurrent first calls cannot both
      // see null; addDefaultAccount then runs outside the lock.
      synchronized(this) {
        first = this.context == null;
        this.context = context;
      }
      if(first) {
        addDefaultAccount();
      }
    }
  }
  
  public static void startRoster(Context context) {
    // Starts a load through the ContactsLoader module without touching bindings or listeners.
    ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class).loadContacts(context);
  }
  
  /**
   * Clears the loader caches, listens for roster-loaded events on the module connection, binds a
   * session whose account is marked Available, then starts loading contacts.
   */
  private void addDefaultAccount() {
    Context context;
    synchronized (this) {
      context = this.context;
    }
    // Loading needs a context, so nothing is registered when none is stored.
    if(context == null) {
      return;
    }
    ContactsLoader loader = ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
    loader.clearCaches();
    ContactsModule.INSTANCE.getConnection().addListener("loaded-xmpp-roster", rosterListener);
    Account2 acc = new Account2("androidnumberz", "123lol");
    acc.setPresence(PresenceMode.Available);
    AccountSession session = new AccountSession(acc, ContactsModule.INSTANCE);
    AccountBinding binding = new AccountBinding(session, loader);
    // The binding is added before loadContacts runs, so rosterListener finds it in the list when a
    // load completes.
    bindings.add(binding);
    loader.loadContacts(context);
  }
  
  public final void addAccount(AccountSession account) {
    // The binding is added for any resolved module, so RosterLoadedListener still waits on its
    // isLoaded or its Offline presence even when no listener is attached.
    ModuleHost module = account.host.resolveModuleClass(ContactNameUpdater.class);
    AccountBinding binding = new AccountBinding(account, module);
    if(module instanceof ContactNameUpdater) {
      account.host.getConnection().addListener("loaded-xmpp-roster", rosterListener);
    }
    bindings.add(binding);
  }
  
  public final void clear() {
    resetState(false);
  }
  
  public final void reload() {
    resetState(true);
  }
  
  /**
   * Detaches rosterListener from each binding whose roster is a ContactNameUpdater or
   * ContactsLoader, the two kinds that attach it, then empties the bindings, every index and the
   * group map.
   */
  private void resetState(boolean add) {
    for(AccountBinding binding : bindings) {
      if(binding.roster instanceof ContactNameUpdater || binding.roster instanceof ContactsLoader) {
        binding.session.host.getConnection().removeListener("loaded-xmpp-roster", rosterListener);
      }
    }
    bindings.clear();
    contactsByName.clear();
    contactsByAlias.clear();
    contactsByNumber.clear();
    contactsByNormalizedName.clear();
    pendingContactsByNumber.clear();
    contactsById.clear();
    contactsByKey.clear();
    groupsById.clear();
		// Status listeners are removed from each listed bunch while the list still holds them;
		// clearView then empties the list.
		for (ContactBunch bunch2 : contacts) {
			bunch2.removeStatusListeners();
		}
    contacts.clearView();
    
    // Only reload re-adds the default account, and only when setContext has already stored a
    // context.
    if(add) {
      boolean addAccount;
      synchronized (this) {
        addAccount = this.context != null;
      }
      if(addAccount) {
        addDefaultAccount();
      }
    }
  }
  
  /**
   * The bunch takes the number when it is unclaimed or its holder is visible; otherwise the hidden
   * holder keeps it. For example, if hidden A holds "X" and B arrives, pending["X"] becomes [B,
   * A]; when C arrives it becomes [B, A, C].
   */
  private void indexContact(String num, ContactBunch bunch) {
    ContactBunch existing = contactsByNumber.get(num);
    if(existing == null || existing.visible) {
      contactsByNumber.put(num, bunch);
      // Empty numbers are still indexed under their raw value but get no normalized entry.
      if(!StringUtils.isEmpty(num)) {
        contactsByNormalizedName.put(MessageUtils.normalizeNumber(num), bunch);
      }
    } else {
      List<ContactBunch> pending = pendingContactsByNumber.get(num);
      if(pending == null) {
        pending = new ArrayList<ContactBunch>();
        pending.add(bunch);
        pending.add(existing);
        pendingContactsByNumber.put(num, pending);
      } else {
        pending.add(bunch);
      }
    }
  }
  
  /**
   * Merges the contact into an existing non-visible bunch or wraps it in a new one, then indexes
   * the result. Returns the new bunch, or null when the contact was merged.
   */
  final ContactBunch addContact(Contact contact, ModuleHost impactedAccount) {
    // The presence is set first, so it is set whether the contact is merged or wrapped.
    contact.presence = impactedAccount.getRoute();
    String name = contact.getName();
    ContactBunch found = contactsByKey.get(name);
    String fullName = null;
    Set<String> aliases = null;
    Set<PhoneNumber> numbers = null;
    if(contact instanceof ContactRequest) {
      fullName = ((ContactRequest) contact).getJid();
    } else if(contact instanceof NumberContact) {
      NumberContact nc = (NumberContact) contact;
      numbers = nc.getNumbers();
      aliases = nc.getGroups();
    }
    
    // A ContactRequest's JID is tried next. Phone JIDs go through getContactFor, which creates a
    // visible bunch if none exists. Other JIDs try the name index, then the alias index when the
    // name hit is missing or visible.
    if(found == null && fullName != null) {
      if(MessageUtils.isPhoneJid(fullName)) {
        found = getContactFor(PhoneNumber2.fromRaw(fullName));
      } else {
        if(found == null) {
          found = contactsByName.get(fullName);
          if(found == null || found.visible) {
            found = contactsByAlias.get(fullName);
          }
        }
      }
    }
    // Visible bunches are never merged into; such a hit is discarded, and that includes one
    // getContactFor has just created.
    if(found != null && found.visible) found = null;
    // Lastly each group string of a NumberContact is looked up in the name index, stopping at the
    // first non-visible bunch.
    if(found == null && aliases != null) {
      for(String alias : aliases) {
        found = contactsByName.get(alias);
        if(found != null && !found.visible) break;
        found = null;
      }
    }
    
    ContactBunch output = null;
    if(found == null) {
      output = found = new ContactBunch(contact);
    } else {
      found.replaceChild(contact);
    }
    // Every outcome is re-put by id and display name, so a merged bunch's current display name
    // maps to it.
    contactsById.put(found.getIdString(), found);
    contactsByKey.put(found.getDisplayName(), found);
    
    if(fullName != null) {
      contactsByName.put(fullName, found);
      if(MessageUtils.isPhoneJid(fullName)) {
        // Phone JIDs are also indexed by their number part, taken from a PhoneNumber2 built
        // without a label.
        PhoneNumber2 number = new PhoneNumber2(MessageUtils.extractNumber(fullName), (String) null);
        indexContact(number.number, found);
      }
    }
    
    if(numbers != null) {
      for(PhoneNumber number : numbers) {
        indexContact(number.getRawNumber(), found);
      }
    }
    
    // Group strings become alias keys and overwrite any bunch that held them.
    if(aliases != null) {
      for(String alias : aliases) {
        contactsByAlias.put(alias, found);
      }
    }
    return output;
  }
  
  public final void removeContact(ContactBunch contact) {
    if(contact != null) {
      contactsById.remove(contact.getIdString());
      // Key, alias and number entries are removed only while they still point at this bunch, so a
      // newer bunch sharing a key keeps its entry. Name, normalized and pending entries stay.
      if(contactsByKey.get(contact.getDisplayName()) == contact) {
        contactsByKey.remove(contact.getDisplayName());
      }
      for(ContactPoint cp : contact.getContactPoints(ContactAction.Any)) {
        String email = cp.getEmail();
        if(email != null && contactsByAlias.get(email) == contact) {
          contactsByAlias.remove(email);
        }
        PhoneNumber number = cp.getPhoneNumber();
        if(number != null && contactsByNumber.get(number.getRawNumber()) == contact) {
          contactsByNumber.remove(number.getRawNumber());
        }
      }
      contacts.remove(contact);
    }
  }
  
	/**
	 * Numbers and number JIDs are routed to the number index; other JIDs use the name index and
	 * otherwise need a host, so null is returned when no source or matching online account exists.
	 */
	public final ContactBunch getOrCreateContact(String who, ConnectionHolder source) {
    if(who == null) return null;
    who = MessageUtils.toBareJid(who);
    if(MessageUtils.isPhoneAddress(who)) {
      // Phone addresses go to the number path with real set to false, so the number is converted
      // to E.164.
      return getOrCreateContactByJid(MessageUtils.extractNumber(who), false);
    }
    
    ContactBunch found = contactsByName.get(who);

    if(found == null) {
      ContactRequest request = new ContactRequest(who);
      request.setName(who);
      if(source != null) {
        request.presence = source;
      } else {
        XmppService xs = ElderixApplication.getXmppService();
        if(xs == null) {
          return null;
        }
        AccountSession account;
        // The account is chosen by a host check on the JID; a missing account returns null before
        // any bunch is built, so nothing is indexed.
        if(ActivityThemer.isFacebookHost(who)) {
          account = xs.getFacebookWorld();
          if(account == null) return null;
          request.presence = account.host;
        } else {
          account = xs.getOnlineGoogleWorld();
          if(account == null) return null;
          request.presence = account.host;
        }
      }
      // The created bunch is indexed by id, key and name, so repeated calls for the
      // same JID reuse it.
      found = new ContactBunch();
      found.replaceChild(request);
      found.visible = true;
      contactsById.put(found.getIdString(), found);
      contactsByKey.put(found.getDisplayName(), found);
      contactsByName.put(who, found);
    }
    
    return found;
  }
  
  
  public final List<ContactBunch> getPendingContacts(String name) {
    // Returns null for null input, for non-phone JIDs and when no pending list exists; the lookup
    // key is the E.164 form of the name's local part.
    if(name == null) return null;
    
    String who = MessageUtils.toBareJid(name);
    List<ContactBunch> found = null;
    if(MessageUtils.isPhoneJid(who)) {
      who = ActivityThemer.getLocalPart(name);
      who = NameFormatter.toE164(who);
      found = pendingContactsByNumber.get(who);
    }
    
    return found;
  }
  
  public final ContactBunch getContact(String who) {
		// Same as getOrCreateContact without a source, so non-phone JIDs need a matching online
		// account.
		return getOrCreateContact(who, null);
  }
  
  public final ContactBunch findContactById(String id) {
    if(id == null) return null;
    return contactsById.get(id);
  }
  
  
  public final ContactBunch getOrCreateRemoteContact(String num, String name) {
    if(num == null) return null;
    // The number is looked up exactly as given, with no E.164 conversion. A missing number creates
    // a visible bunch holding one MD5-labelled number, indexed by id, number and display name.
    ContactBunch bunch = contactsByNumber.get(num);
    if(bunch == null) {
      PhoneNumber2 number = new PhoneNumber2(num, PhoneLabel.MD5);
      NumberContact contact = new NumberContact(name, null);
      contact.addNumber(number);
      contact.presence = ContactsModule.INSTANCE;
      bunch = new ContactBunch();
      bunch.visible = true;
      bunch.replaceChild(contact);
      contactsById.put(bunch.getIdString(), bunch);
      indexContact(num, bunch);
      contactsByKey.put(bunch.getDisplayName(), bunch);
    }
    return bunch;
  }
  
  public final ContactBunch getOrCreateContactByJid(String jid, boolean real) {
    if(jid == null) return null;
    // When real is false, non-GUID input is converted with NameFormatter.toE164 before lookup and
    // storage; when real is true the value is used as given.
    if(!real && !StringUtils.isGuid(jid)) {
      jid = NameFormatter.toE164(jid);
    }
    ContactBunch bunch = contactsByNumber.get(jid);
    if(bunch == null) {
      PhoneNumber number;
      NumberContact contact;
      if(StringUtils.isGuid(jid)) {
        number = new GuidAddress(jid);
        contact = new NumberContact(jid, null);
      } else {
        number = new PhoneNumber2(jid, "unknown");
        contact = new NumberContact(number.formatNumber(true), null);
      }
      contact.addNumber(number);
      contact.presence = ContactsModule.INSTANCE;
      bunch = new ContactBunch();
      bunch.visible = true;
      bunch.replaceChild(contact);
      contactsById.put(bunch.getIdString(), bunch);
      // GUID addresses are registered through contact.setGuid instead of the number and key
      // indexes.
      if(number instanceof GuidAddress) {
        contact.setGuid(jid, bunch);
      } else {
        indexContact(jid, bunch);
        contactsByKey.put(bunch.getDisplayName(), bunch);
      }
    }
    return bunch;
  }
  
  /**
   * Looks the number up in the number index only; unlike getContactFor it never creates a contact.
   */
  public final ContactBunch findByNumber(PhoneNumber number) {
    return contactsByNumber.get(number.getRawNumber());
  }

  public final ContactBunch getContactFor(PhoneNumber number) {
    // Unlike findByNumber, this creates a visible bunch when the raw number is not indexed; real
    // is true, so no E.164 conversion is done.
    return getOrCreateContactByJid(number.getRawNumber(), true);
  }

  public final ContactBunch findContactByNormalizedName(String name) {
    if(name == null) return null;
    return contactsByNormalizedName.get(name);
  }
	
	public final ContactBunch getOrCreateNameContact(String name) {
		if(name == null) return null;
		// Lookup is by alias. A new bunch is stored under the given name in both the key and alias
		// maps, not under its display name.
		ContactBunch bunch = contactsByAlias.get(name);
		if(bunch == null) {
			ContactRequest request = new ContactRequest(name);
			request.setName(name);
			bunch = new ContactBunch();
			bunch.replaceChild(request);
			bunch.visible = true;
			contactsById.put(bunch.getIdString(), bunch);
			contactsByKey.put(name, bunch);
			contactsByAlias.put(name, bunch);
		}
		return bunch;
	}
  
  public final ContactBunch findContactByKey(String name) {
    if(name == null) return null;
    return contactsByKey.get(name);
  }
  
  /**
   * Both unlink and link use the display name at call time, so unlinking must happen before that
   * name changes for the old key to be removed.
   */
  public final void unlinkContact(ContactBunch bunch) {
    if(bunch == null) return;
    if(bunch.getDisplayName() != null) {
      contactsByKey.remove(bunch.getDisplayName());
    }
  }

  public final void linkContact(ContactBunch bunch) {
    if(bunch == null) return;
    if(bunch.getDisplayName() != null) {
      contactsByKey.put(bunch.getDisplayName(), bunch);
    }
  }
  
  /**
   * With a null source the number's entry is removed whatever bunch holds it; otherwise it is
   * removed only when that bunch is the holder. Normalized and pending entries are untouched.
   */
  public final void unindexContact(PhoneNumber number, ContactBunch source) {
    if(number == null) return;
    if(source == null || contactsByNumber.get(number.getRawNumber()) == source) {
      contactsByNumber.remove(number.getRawNumber());
    }
  }
  
  public final void indexAddress(PhoneNumber number, ContactBunch bunch) {
    // Overwrites without the visibility and pending rules that indexContact applies.
    contactsByNumber.put(number.getRawNumber(), bunch);
  }
  
  public final void setGroup(String id, GroupContact group) {
    if (id == null || group == null) {
      return;
    }
    
    // The key is the text before the first "@", so "abc@host" becomes "abc". An id with no "@", or
    // one starting with "@" (index 0), is used whole.
    int idx = id.indexOf("@");
    String key;

    if (idx > 0) {
      key = id.substring(0, idx);
    } else {
      key = id;
    }
    
    this.groupsById.put(key, group);
  }
  
  public final GroupContact getGroup(String id) {
  	if(id == null) return null;

    // Uses the same key rule as setGroup.
    int idx = id.indexOf("@");
    String key;

    if (idx > 0) {
      key = id.substring(0, idx);
    } else {
      key = id;
    }

    return groupsById.get(key);

  }
  
  public final void removeGroup(String id) {
    if(id == null) return;

    // Uses the same key rule as setGroup.
    int idx = id.indexOf("@");
    String key;

    if (idx > 0) {
      key = id.substring(0, idx);
    } else {
      key = id;
    }

    groupsById.remove(key);
  }
	
}

/*
 * Keeps a group conversation's membership and resolves each member to a ContactBunch through
 * ContactManager, so that contact-point and SMS calls can be delegated to those contacts. The add,
 * replace, merge, update, remove and promote methods choose the owner as the first added member
 * flagged local, and most of them report the change through fireEvent with "group-changed",
 * "name-changed" or "group-avatar-changed". Resolved contacts are built incrementally by
 * linkContacts, or rebuilt by collectContactPoints only when the list is empty. Removing a member
 * whose name appears in the group name rebuilds the name and sends the change through CallHistory.
 */
package unnamed;

import android.os.Environment;

import com.elderix.intandroid.ElderixApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group conversation modelled as a ContactBunch: members are kept three ways (ordered list, map keyed
 * by number, resolved ContactBunch list), and the methods below keep the list and map in step.
 */
public class GroupContact extends ContactBunch {
	private static final Logger LOG = LoggerFactory.getLogger(GroupContact.class);

	/**
	 * displayName is assigned before the event fires, so it stays set even when fireEvent throws;
	 * the IOException is printed and not passed to the caller.
	 */
	public final void setName(String name) {
        this.displayName = name;
        try {
            this.fireEvent("name-changed", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	protected GroupContact() {
		super();
	}

	private static final String profileDir =
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Elderix/Profile/";
	/**
	 * Resolved contacts for the members, filled by linkContacts or collectContactPoints; the
	 * index-based message methods rely on its order.
	 */
	private final List<ContactBunch> contacts = new ArrayList<>();
	/**
	 * Keyed by member number; mutators must remove the old key before changing a member's number,
	 * or a stale entry remains.
	 */
	private final Map<String, NumberInfo> membersById = new HashMap<String, NumberInfo>();
	private final List<NumberInfo> members = new ArrayList<NumberInfo>();
	private String groupAvatar;
	private NumberInfo owner;
	private String groupId;

	public GroupContact(String groupId) {
		this.groupId = groupId;
		this.displayName = null;
	}

	public GroupContact(String groupId, String groupName) {
		this.groupId = groupId;
		this.displayName = groupName;
	}

	/**
	 * The candidate is not added; it only gets numberType tktn when an existing member shares a
	 * non-empty number, altGuid or guid with it.
	 */
	public final void markDuplicate(NumberInfo member) {
		for (NumberInfo p : members) {
			if ((!StringUtils.isEmpty(p.number) && p.number.equals(member.number))
					|| (!StringUtils.isEmpty(p.altGuid) && p.altGuid.equals(member.altGuid))
					|| (!StringUtils.isEmpty(p.guid) && p.guid.equals(member.guid))) {
				member.numberType = NumberType.tktn;
			}
		}
	}

	/**
	 * All three collections are cleared first, so the map check only catches repeats inside the
	 * given list: with [A(555), B(555)], A is kept in the list and B is logged. If no added member
	 * is local, owner keeps its previous value. Unlike addMembers, no event is fired.
	 */
	public final void replaceMembers(List<NumberInfo> members) {
		this.members.clear();
		this.contacts.clear();
		this.membersById.clear();
		List<NumberInfo> added = new ArrayList<NumberInfo>();
		for (NumberInfo member : members) {
			// put returns the previous mapping, so a non-null result means the number was already
			// present; the map entry is then the later object while the list keeps the earlier
			// one.
			NumberInfo old = this.membersById.put(member.number, member);
			if (old==null) {
				this.members.add(member);
				added.add(member);
			} else {
				LOG.error("member {} already exist", member);
			}
		}
		// Only the first local member in input order becomes owner.
		for (NumberInfo member : added) {
			if (member.isLocal) {
				this.owner = member;
				break;
			}
		}
		// Appends resolved contacts for the new members only; the existing entries in contacts are
		// kept.
		this.linkContacts(added);
	}

	/**
	 * Existing members are kept; duplicates by number are logged and skipped, and group-changed
	 * fires after the new members are linked.
	 */
	public final void addMembers(List<NumberInfo> members) {
		List<NumberInfo> added = new ArrayList<NumberInfo>();
		for (NumberInfo member : members) {
			NumberInfo old = this.membersById.put(member.number, member);
			if (old==null) {
				this.members.add(member);
				added.add(member);
			} else {
				LOG.error("member {} already exist", member);
			}
		}
		for (NumberInfo member : added) {
			if (member.isLocal) {
				this.owner = member;
				break;
			}
		}
		this.linkContacts(added);
		try {
			fireEvent("group-changed", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each current member takes guid, altGuid, numberType and number from the first incoming entry
	 * that matches by guid, altGuid or number. Incoming entries with no match are not added,
	 * contacts are not rebuilt and no event fires.
	 */
	public final void mergeMembers(List<NumberInfo> members) {
		for (NumberInfo first : this.members) {
			for (NumberInfo second : members) {
				if ((!StringUtils.isEmpty(first.guid) && (first.guid.equals(second.guid))) ||
						(!StringUtils.isEmpty(first.altGuid) && (first.altGuid.equals(second.altGuid))) ||
						(!StringUtils.isEmpty(first.number) && (first.number.equals(second.number)))) {
					first.guid = second.guid;
					first.altGuid = second.altGuid;
					first.numberType = second.numberType;
					// The map is keyed by the old number, so that entry is removed before the
					// number is overwritten.
					this.membersById.remove(first.number);
					first.number = second.number;
					// The number may have changed, so the member is re-keyed under its new number;
					// the entry under the old number was removed above.
					this.membersById.put(first.number, first);
					break;
				}
			}
		}
		// An explicit Iterator lets invalid members be removed during traversal without a
		// ConcurrentModificationException; each is also dropped from the map.
		Iterator<NumberInfo> oi = this.members.iterator();
		while(oi.hasNext()) {
			NumberInfo member = oi.next();
			if (member.isInvalid()) {
				oi.remove();
				this.membersById.remove(member.number);
			}
		}
	}

	/**
	 * Only the first matching member is updated, using the same guid, altGuid or number test as
	 * mergeMembers.
	 */
	public final void updateMember(NumberInfo newMember) {
		for (NumberInfo member : members) {
			if ((!StringUtils.isEmpty(member.guid) && member.guid.equals(newMember.guid)) ||
					(!StringUtils.isEmpty(member.altGuid) && member.altGuid.equals(newMember.altGuid)) ||
					(!StringUtils.isEmpty(member.number) && member.number.equals(newMember.number))) {
				member.guid = newMember.guid;
				member.altGuid = newMember.altGuid;
				member.numberType = newMember.numberType;
				this.membersById.remove(member.number);
				member.number = newMember.number;
				this.membersById.put(member.number, member);
				break;
			}
		}
	}

	/**
	 * Matches by number only and returns true when at least one member left. Matches are collected
	 * first so this.members is not modified while being iterated; removing the local member clears
	 * owner.
	 */
	public final boolean removeMembers(List<NumberInfo> members) {
		List<NumberInfo> leaved = new ArrayList<NumberInfo>();
		for (NumberInfo m1 : members) {
			for (NumberInfo m2 : this.members) {
				if (m1.number.equals(m2.number)) {
					if (m2.isLocal) {
						owner = null;
					}
					leaved.add(m2);
				}
			}
		}
		if (leaved.size() > 0) {
			for (NumberInfo member : leaved) {
				this.members.remove(member);
				this.membersById.remove(member.number);
			}
			// visible is reset before the rebuild because collectContactPoints can only set it to
			// true. When no members remain, contacts stays empty.
			contacts.clear();
			if (this.members!=null && this.members.size() > 0) {
				visible = false;
				collectContactPoints();
			}
			try {
				fireEvent("group-changed", null);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A leaving member's name is its resolved contact's display name, or its region when
			// it does not resolve. If the group name contains it, e.g. "Ann, Bob" when Bob leaves,
			// a new name is built from the remaining members, set (firing name-changed) and, when
			// the session has a host, sent as a change-name GroupEvent.
			for(NumberInfo p : leaved) {
				String displayName;
				ContactBunch c = p.resolve();
				if (c!=null) displayName = c.getDisplayName();
				else displayName = p.region;

				if (this.displayName!=null) {
					if (this.displayName.contains(displayName)) {
						String newName = GroupEvent.buildGroupName(this.members);
						LOG.info("updating group name to ", newName);
						this.setName(newName);
						AccountSession accountContext = ElderixApplication.getXmppService().getSipWorld();
						if (accountContext!=null && accountContext.host!=null) {
							GroupEvent event = GroupEvent.changeName(ActivityThemer.normalizeAccount(accountContext.login.getUsername()), newName, getIdString());
							CallHistory.INSTANCE.syncGroupState(event);
						}
					}
				}
			}
			return true;
		} else
			return false;
	}

	public final void setGroupAvatar(final String url) {
		this.groupAvatar = url;
		try {
			this.fireEvent("group-avatar-changed", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks a member up by guid first; the altGuid lookup runs only when that found nothing or an
	 * invisible contact, and replaces it only with a non-null result. Members whose number passes
	 * StringUtils.isGuid get a TktnContact child if none exists; unresolved members are created by
	 * JID or as remote contacts, and null results are skipped.
	 */
	private void linkContacts(List<NumberInfo> collection) {
		if (collection!=null && collection.size() > 0) {
			for(NumberInfo member : collection) {
				ContactBunch contact = null;
				if (!StringUtils.isEmpty(member.guid)) {
					contact = ContactManager.INSTANCE.findContactByNormalizedName(member.guid);
				}
				if ((contact==null || contact.visible == false)&& !StringUtils.isEmpty(member.altGuid)) {
					ContactBunch altContact = ContactManager.INSTANCE.findContactByNormalizedName(member.altGuid);
					contact = altContact != null ? altContact : contact;
				}
				boolean tktn = StringUtils.isGuid(member.number);
				if (contact != null) {
					if (tktn) {
						// A one-element array lets the anonymous visitor record a hit, since it
						// can only capture final locals; STOP ends the walk at the first
						// TktnContact.
						final boolean[] found = new boolean[]{false};
						contact.forEachChild(TktnContact.class, new ChildVisitor<TktnContact>() {
							@Override
							public VisitResult apply(TktnContact child) {
								found[0] = true;
								return VisitResult.STOP;
							}
						});
						if (!found[0]) {
							contact.replaceChild(new TktnContact(member.region, member.number));
						}
					}
					contacts.add(contact);
				} else {
					if (tktn) {
						contact = ContactManager.INSTANCE.getOrCreateContactByJid(member.number, false);
					} else {
						contact = ContactManager.INSTANCE.getOrCreateRemoteContact(member.number, member.region);
					}
					if (contact !=null) {
						if (tktn) {
							contact.replaceChild(new TktnContact(member.region, member.number));
						}
						contacts.add(contact);
					}
				}
			}
		}

	}

	/**
	 * Rebuilds only when contacts is empty and returns the live list. It resolves like
	 * linkContacts and also sets visible to true when any resolved contact is visible; it never
	 * sets it back to false.
	 */
	public final List<ContactBunch> collectContactPoints() {
		if (contacts==null || contacts.size() == 0) {
			for(NumberInfo member : members) {
				ContactBunch contact = null;
				if (!StringUtils.isEmpty(member.guid)) {
					contact = ContactManager.INSTANCE.findContactByNormalizedName(member.guid);
				}
				if ((contact==null || contact.visible == false)&& !StringUtils.isEmpty(member.altGuid)) {
					ContactBunch altContact = ContactManager.INSTANCE.findContactByNormalizedName(member.altGuid);
					contact = altContact != null ? altContact : contact;
				}
				boolean tktn = StringUtils.isGuid(member.number);
				if (contact != null) {
					if (tktn) {
						final boolean[] found = new boolean[]{false};
						contact.forEachChild(TktnContact.class, new ChildVisitor<TktnContact>() {
							@Override
							public VisitResult apply(TktnContact child) {
								found[0] = true;
								return VisitResult.STOP;
							}
						});
						if (!found[0]) {
							contact.replaceChild(new TktnContact(member.region, member.number));
						}
					}
					if (contact.visible) visible = true;
					contacts.add(contact);
				} else {
					if (tktn) {
						contact = ContactManager.INSTANCE.getOrCreateContactByJid(member.number, false);
					} else {
						contact = ContactManager.INSTANCE.getOrCreateRemoteContact(member.number, member.region);
					}
					if (contact !=null) {
						if (tktn) {
							contact.replaceChild(new TktnContact(member.region, member.number));
						}
						if (contact.visible) visible = true;
						contacts.add(contact);
					}
				}
			}
		}
		return contacts;
	}

	/**
	 * Matches on equal number, or on a non-empty altGuid; guid is not compared, and
	 * participant.number must not be null.
	 */
	public final boolean containsMember(NumberInfo participant) {
		if (this.members!=null && this.members.size() > 0) {
			for(NumberInfo p : this.members) {
				if (participant.number.equals(p.number)) {
					return true;
				}
				if (!StringUtils.isEmpty(participant.altGuid) && participant.altGuid.equals(p.altGuid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * group-changed fires even when no member has the given number.
	 */
	public final void promoteOwner(final NumberInfo participant) {
		for (NumberInfo member : this.members) {
			if (participant.number.equals(member.number)) {
				member.isLocal = true;
				this.owner = member;
				break;
			}
		}
		try {
			this.fireEvent("group-changed", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final String getIdString() {
		return this.groupId;
	}

	public final String getGroupId() {
		return this.groupId;
	}

	/**
	 * With no stored name, contact names are joined with ", " and the trailing separator is cut:
	 * Ann and Bob give "Ann, Bob, " then "Ann, Bob". The result is stored through setName, which
	 * fires name-changed; an empty result is stored too, so later calls rebuild it again.
	 */
	@Override
	public final String getDisplayName() {
		String name;
		if (!StringUtils.isEmpty(this.displayName)) {
			name = this.displayName;
		} else {
			StringBuffer names = new StringBuffer();
			for (ContactBunch c : this.contacts) {
				names.append(c.getDisplayName()).append(", ");
			}
			name = names.toString();
			if (name.length() > 2) {
				name = name.substring(0, name.length()-2);
			}
			this.setName(name);
		}
		return name;
	}

	public final String getAvatarPath() {
		return GroupContact.profileDir + "/" + this.groupId + ".jpg";
	}

	public final String getGroupAvatar() {
		return this.groupAvatar;
	}

	public final List<NumberInfo> getMembers() {
		return this.members;
	}

	public final NumberInfo getOwner() {
		return owner;
	}

	/**
	 * One entry per resolved contact, in order; an entry is null when that contact has no active
	 * SMS point.
	 */
	public final List<ContactPoint> getSmsMessages() {
		List<ContactPoint> items = new ArrayList<ContactPoint>();
		for (ContactBunch c : this.contacts) {
			ContactPoint mp = c.getActiveContactPointFor(ContactAction.SMS);
			items.add(mp);
		}
		return items;
	}

	/**
	 * Only the first resolved contact's points are returned; null when no member resolves.
	 */
	@Override
	public final List<ContactPoint> getContactPoints(final ContactAction medium) {
		if (this.contacts.size()==0) {
			this.collectContactPoints();
		}
		if (this.contacts.size()>0) {
			return this.contacts.get(0).getContactPoints(medium);
		} else
			return null;
	}

	@Override
	public final void setActiveContactPoint(ContactPoint addr) {
		if (this.contacts.size()==0) {
			this.collectContactPoints();
		}
		if (this.contacts.size()>0) {
			this.contacts.get(0).setActiveContactPoint(addr);
		}
	}

	/**
	 * An index at or beyond the number of resolved contacts is ignored.
	 */
	public final void addMessageAt(ContactPoint addr, int index) {
		if (this.contacts.size()==0) {
			this.collectContactPoints();
		}
		if (this.contacts.size() > index) {
			this.contacts.get(index).setActiveContactPoint(addr);
		}
	}

	/**
	 * The i-th address goes to the i-th resolved contact.
	 */
	public final void addMessages(List<ContactPoint> addrs) {
		if (this.contacts.size()==0) {
			this.collectContactPoints();
		}
		if (this.contacts.size()>0) {
			int i=0;
			for (ContactPoint addr : addrs) {
				this.contacts.get(i).setActiveContactPoint(addr);
				i++;
			}
		}
	}

	/**
	 * Returns the first non-null SMS point in contact order, or null.
	 */
	@Override
	public final ContactPoint getActiveContactPoint() {
		ContactPoint ap = null;
		for (ContactBunch c : this.contacts) {
			ap = c.getActiveContactPointFor(ContactAction.SMS);
			if (ap!=null)
				break;
		}
		return ap;
	}

	@Override
	public final <T> void forEachChild(final Class<T> childType, final ChildVisitor<T> visitor) {
		for (ContactBunch c : this.contacts) {
			c.forEachChild(childType, visitor);
		}
	}

	public final boolean containsContact(ContactBunch contact) {
		for (NumberInfo m : this.members) {
			ContactBunch resolved = m.resolve();
			if (resolved != null && resolved.equals(contact)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two groups are equal when they have the same groupId and the same number of resolved
	 * contacts; members are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof GroupContact) {
			GroupContact c = (GroupContact) o;
			if (this.groupId.equals(c.groupId) &&
					(this.contacts.size()==c.contacts.size())) {
				return true;
			}
		}
		return false;
	}

    /**
     * getDisplayName may store a generated name and fire name-changed as a side effect.
     */
    @Override
    public String toString() {
        return "<Group Contact Bunch> " + getDisplayName() + "\n";

    }
}

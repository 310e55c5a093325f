// Part of the stand-in for the app's own backend (see Backend): messages (send-message, SMS sync,
// delete, mark read), chat messages, and groups (make-group, query-group, update-group,
// exit-group). Messages are kept per account and delivered to recipients that are connected.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import unnamed.XmlElement;

/** What the app sends about messages and groups. */
final class Messaging {
	private final Backend backend;
	private final Store store;

	Messaging(Backend backend) {
		this.backend = backend;
		this.store = backend.store;
	}

	/** The sender's number, as messages and groups name it; the guid while it has none. */
	static String numberOf(Store.Account account) {
		return account.number != null ? account.number : account.guid;
	}

	void handle(Framed.Stream from, XmlElement stanza) {
		Store.Account a = from.account;
		String name = stanza.name;
		if (name.equals("send-message")) {
			send(from, stanza);
			return;
		}
		if (name.equals("sms-sync")) {
			sync(from, Stanzas.number(stanza.attributes.get("cutoff")));
			return;
		}
		synchronized (store) {
			if (name.equals("sms-delete")) {
				String phone = Xml.childText(stanza, "phone");
				String group = Xml.childText(stanza, "group");
				for (Iterator<Store.Copy> i = a.messages.iterator(); i.hasNext(); ) {
					Store.Copy copy = i.next();
					if (phone != null && copy.groupId == null && Numbers.same(copy.remote(), phone)
							|| group != null && copy.groupId != null && copy.groupId.equals(group.replace("group-", ""))) {
						i.remove();
					}
				}
			} else if (name.equals("sms-delete-all")) {
				a.messages.clear();
			} else if (name.equals("sms-delete-message")) {
				String guid = Xml.childText(stanza, "guid");
				for (Iterator<Store.Copy> i = a.messages.iterator(); i.hasNext(); ) {
					if (i.next().id.equals(guid)) {
						i.remove();
					}
				}
			} else if (name.equals("mark-sms-read") || name.equals("sms-clear-unread")) {
				for (XmlElement thread : stanza.children) {
					String remote = thread.text == null ? "" : thread.text.trim();
					for (Store.Copy copy : a.messages) {
						if (copy.remote().equals(remote) || Numbers.same(copy.remote(), remote)) {
							copy.unread = false;
						}
					}
				}
			} else {
				Backend.LOG.info("No handler for {}", stanza);
			}
		}
	}

	/** The account's messages newer than the cutoff (ms), as one sms-messages push. */
	void sync(Framed.Stream to, long cutoff) {
		XmlElement batch;
		synchronized (store) {
			batch = Xml.el("sms-messages", "initial", String.valueOf(cutoff == 0), "timestamp", String.valueOf(store.lastTick()));
			for (Store.Copy copy : to.account.messages) {
				if (copy.timestamp > cutoff) {
					batch.addChild(record("sms-message", copy));
				}
			}
		}
		to.push(batch);
	}

	private static XmlElement record(String name, Store.Copy copy) {
		XmlElement x = Xml.el(name, "id", copy.id, "to", copy.groupId != null ? "group-" + copy.groupId : address(copy.to), "from",
				address(copy.from), "group-id", copy.groupId, "direction", copy.outgoing ? "out" : "in", "timestamp",
				String.valueOf(copy.timestamp), "unread", String.valueOf(copy.unread), "remote-name", copy.remoteName,
				"invite", copy.invite ? "true" : null);
		Xml.add(x, Xml.text("body", copy.body));
		return x;
	}

	/** A number as the app names it in messages (number@domain); other ids as they are. */
	private static String address(String number) {
		return Numbers.isPhone(number) ? Numbers.address(number) : number;
	}

	/**
	 * A message from an account: to a group, to another account, or out of the service to an
	 * outside phone (an invite may go to any phone). The sender gets its copy back as sent; an
	 * unknown recipient gets it a send error.
	 */
	private void send(Framed.Stream from, XmlElement m) {
		send(from, from.account, m);
	}

	/** As send, from this account (from, its stream, may be null when no error can come). */
	void send(Framed.Stream from, Store.Account a, XmlElement m) {
		String id = m.attributes.get("id") != null ? m.attributes.get("id") : UUID.randomUUID().toString();
		String to = m.attributes.get("to");
		String body = Xml.childText(m, "body");
		boolean invite = Xml.isTrue(m.attributes.get("invite"));
		long now = store.tick();
		String sender = numberOf(a);
		List<Object[]> deliveries = new ArrayList<Object[]>();
		Store.Copy own;
		synchronized (store) {
			if (to != null && to.startsWith("group")) {
				String groupId = to.replace("group-", "");
				Store.Group group = store.groups.get(groupId);
				if (group == null || memberOf(group, a) == null) {
					own = null;
				} else {
					own = new Store.Copy(id, sender, to, groupId, body, now, true, group.name, invite);
					for (Store.Member member : group.members) {
						if (member.account == a) {
							continue;
						}
						if (member.account != null) {
							Store.Copy copy = new Store.Copy(id, sender, member.account.number, groupId, body, now, false,
									a.name(), invite);
							member.account.messages.add(copy);
							deliveries.add(new Object[] {member.account, copy});
						} else {
							store.outbox.add(new Store.Outgoing("sms", member.number, sender, body));
						}
					}
				}
			} else {
				Store.Account b = to == null ? null : store.byAddress(to);
				if (b != null) {
					own = new Store.Copy(id, sender, numberOf(b), null, body, now, true, b.name(), invite);
					Store.Copy copy = new Store.Copy(id, sender, numberOf(b), null, body, now, false, a.name(), invite);
					b.messages.add(copy);
					deliveries.add(new Object[] {b, copy});
				} else if (to != null && Numbers.isPhone(to) && (invite || store.outsidePhones.contains(Numbers.e164(to)))) {
					own = new Store.Copy(id, sender, Numbers.e164(to), null, body, now, true, m.attributes.get("remote-name"), invite);
					store.outbox.add(new Store.Outgoing(invite ? "invite" : "sms", Numbers.e164(to), sender, body));
				} else {
					own = null;
				}
			}
			if (own != null) {
				a.messages.add(own);
			}
		}
		if (own == null) {
			from.push(Xml.el("message-send-error", "id", id, "to", to, "error", "Cannot deliver to " + to));
			return;
		}
		backend.stanzas.pushAll(a, record("sms-message-notification", own));
		for (Object[] delivery : deliveries) {
			backend.stanzas.pushAll((Store.Account) delivery[0], record("sms-message-notification", (Store.Copy) delivery[1]));
		}
	}

	/** A message from outside the service (a test's): kept and delivered like any other. */
	Store.Copy deliverFromOutside(Store.Account to, String fromNumber, String body, String remoteName) {
		Store.Copy copy = new Store.Copy(UUID.randomUUID().toString(), Numbers.e164(fromNumber), numberOf(to), null, body,
				store.tick(), false, remoteName, false);
		synchronized (store) {
			to.messages.add(copy);
		}
		backend.stanzas.pushAll(to, record("sms-message-notification", copy));
		return copy;
	}

	/** A plain chat message (type 1) to another account's jid. */
	void chat(Framed.Stream from, XmlElement message) {
		String to = message.attributes.get("to");
		Store.Account b;
		synchronized (store) {
			b = to == null ? null : store.byAddress(to);
		}
		if (b == null) {
			XmlElement error = Xml.el("message", "type", "error", "from", to, "to", from.jid, "id", message.attributes.get("id"));
			Xml.add(Xml.add(error, Xml.el("error", "type", "cancel")), Xml.el("item-not-found", "xmlns",
					"urn:ietf:params:xml:ns:xmpp-stanzas"));
			from.push(error);
			return;
		}
		deliverChat(from.jid, b, message);
	}

	/**
	 * Keeps a chat text with the account's copies and pushes the message to each of its streams,
	 * from the sender's bound address.
	 */
	void deliverChat(String fromJid, Store.Account b, XmlElement message) {
		String body = Xml.childText(message, "body");
		synchronized (store) {
			if (body != null) {
				b.messages.add(new Store.Copy(UUID.randomUUID().toString(), fromJid.replaceFirst("/.*", ""),
						message.attributes.get("to"), null, body, store.tick(), false, null, false));
			}
		}
		for (Framed.Stream stream : backend.framed.streamsOf(b)) {
			message.attributes.put("from", fromJid);
			message.attributes.put("to", stream.jid);
			stream.push(message);
		}
	}

	// ---- groups --------------------------------------------------------------------------------

	private static Store.Member memberOf(Store.Group group, Store.Account account) {
		for (Store.Member member : group.members) {
			if (member.account == account) {
				return member;
			}
		}
		return null;
	}

	private static XmlElement memberXml(Store.Member member, String priorityName) {
		boolean account = member.account != null;
		return Xml.el("member", "name", member.name, priorityName, String.valueOf(member.priority), "guid",
				account ? member.account.guid : null, "member-type", account ? "tktn" : "external", "external-phone",
				account ? null : member.number, "tktn-did", account ? member.account.number : null);
	}

	/** The group's members but this account. */
	private XmlElement members(Store.Group group, Store.Account except) {
		XmlElement members = Xml.el("members");
		for (Store.Member member : group.members) {
			if (member.account == null || member.account != except) {
				members.addChild(memberXml(member, "priority"));
			}
		}
		return members;
	}

	private Store.Member newMember(XmlElement x) {
		String number = x.text == null ? "" : x.text.trim();
		Store.Account account = store.byAddress(number);
		String name = x.attributes.get("name");
		if (account != null && (name == null || name.isEmpty())) {
			name = account.name();
		}
		int priority = (int) Stanzas.number(x.attributes.get("priority"));
		return new Store.Member(account != null ? numberOf(account) : Numbers.isPhone(number) ? Numbers.e164(number) : number,
				name, priority, account);
	}

	XmlElement group(Framed.Stream from, XmlElement iq, XmlElement q) {
		Store.Account a = from.account;
		String name = q.name;
		String groupId = q.attributes.get("group-id") == null ? null : q.attributes.get("group-id").replace("group-", "");
		List<Store.Account> told = new ArrayList<Store.Account>();
		List<XmlElement> operations = new ArrayList<XmlElement>();
		XmlElement answer;
		Store.Group group;
		synchronized (store) {
			if (name.equals("make-group")) {
				group = new Store.Group(store.nextId());
				group.name = q.attributes.get("group-name");
				group.adminGuid = a.guid;
				group.members.add(new Store.Member(numberOf(a), a.name(), 0, a));
				for (XmlElement x : q.getChildren("member")) {
					Store.Member member = newMember(x);
					if (member.account != a && group.member(member.number) == null) {
						group.members.add(member);
					}
				}
				store.groups.put(group.id, group);
				XmlElement operation = Xml.add(operations, operation("create", a, store.tick()));
				for (Store.Member member : group.members) {
					if (member.account != a) {
						operation.addChild(memberXml(member, "prority"));
					}
				}
				answer = Xml.el("make-group", "xmlns", Stanzas.GROUPS, "group-id", group.id);
				// the members added: the app puts its own user in front of them
				answer.addChild(members(group, a));
			} else {
				group = groupId == null ? null : store.groups.get(groupId);
				if (group == null || memberOf(group, a) == null) {
					return backend.stanzas.errorIq(from, iq, "item-not-found", "No such group");
				}
				if (name.equals("query-group")) {
					answer = Xml.el("query-group", "xmlns", Stanzas.GROUPS, "group-id", group.id);
					XmlElement x = Xml.add(answer, Xml.el("group", "group-id", "group-" + group.id, "group-name", group.name,
							"group-avatar", group.avatar, "admin-guid", group.adminGuid));
					for (Store.Member member : group.members) {
						x.addChild(memberXml(member, "priority"));
					}
					return answer;
				}
				if (name.equals("exit-group")) {
					group.members.remove(memberOf(group, a));
					told.add(a);
					operations.add(operation("exit", a, store.tick()));
					answer = Xml.el("exit-group", "xmlns", Stanzas.GROUPS, "group-id", group.id);
				} else if (name.equals("update-group")) {
					XmlElement added = null;
					XmlElement addedMembers = Xml.el("members");
					XmlElement removed = null;
					for (XmlElement change : q.children) {
						if (change.name.equals("add-member")) {
							// the app names no priority here: a member added comes after those there (0 is the creator)
							if (change.attributes.get("priority") == null) {
								change.attributes.put("priority", String.valueOf(group.members.size()));
							}
							Store.Member member = newMember(change);
							if (group.member(member.number) == null) {
								group.members.add(member);
								added = added == null ? Xml.add(operations, operation("add", a, store.tick())) : added;
								added.addChild(memberXml(member, "prority"));
								addedMembers.addChild(memberXml(member, "priority"));
							}
						} else if (change.name.equals("remove-member")) {
							Store.Member member = group.member(change.text == null ? "" : change.text.trim());
							if (member == null) {
								for (Store.Member m : group.members) {
									if (m.account != null && m.account.guid.equals(change.text == null ? "" : change.text.trim())) {
										member = m;
									}
								}
							}
							if (member != null) {
								group.members.remove(member);
								if (member.account != null) {
									told.add(member.account);
								}
								removed = removed == null ? Xml.add(operations, operation("delete", a, store.tick())) : removed;
								removed.addChild(memberXml(member, "prority"));
							}
						} else if (change.name.equals("group-name")) {
							group.name = change.text == null ? null : change.text.trim();
							operations.add(operation("update_name", a, store.tick()));
						} else if (change.name.equals("group-avatar")) {
							group.avatar = change.text == null ? null : change.text.trim();
							operations.add(operation("update_avatar", a, store.tick()));
						}
					}
					answer = Xml.el("update-group", "xmlns", Stanzas.GROUPS, "group-id", group.id);
					// the members added, as the app files them
					answer.addChild(addedMembers);
				} else {
					return null;
				}
			}
			for (Store.Member member : group.members) {
				if (member.account != null && member.account != a && !told.contains(member.account)) {
					told.add(member.account);
				}
			}
			told.remove(a);
		}
		if (!operations.isEmpty()) {
			XmlElement push = Xml.el("group_operations", "timestamp", String.valueOf(store.tick()));
			XmlElement g = Xml.add(push, Xml.el("group", "group-id", "group-" + group.id, "group-name", group.name,
					"group-avatar", group.avatar));
			for (XmlElement operation : operations) {
				g.addChild(operation);
			}
			for (Store.Account member : told) {
				backend.stanzas.pushAll(member, push);
			}
		}
		return answer;
	}

	private static XmlElement operation(String type, Store.Account by, long timestamp) {
		return Xml.el("operation", "operation-type", type, "timestamp", String.valueOf(timestamp), "guid",
				UUID.randomUUID().toString(), "operator-guid", by.guid, "operator-name", by.name(), "operator-ph", by.number);
	}
}

/*
 * Keeps SMS and group chat in step with the server over an XMPP connection. It registers handlers
 * for incoming SMS, send errors, message id changes and group events, and sends sync, delete and
 * mark-read requests as small XML packets. Incoming message elements go through completeMessage
 * and handleMessage, where shouldSave drops repeats before the parent class stores them.
 * shouldSave checks pendingIds, then a bounded window of recent ids, then the on-disk cache file.
 * Outgoing messages stay in messagesById from sendPrepared until the server echo arrives, so a
 * later failure report can be matched to the sent copy. Group events update the shared
 * ContactManager group and post an info message into the group thread, fetching the member list
 * first when the group is unknown.
 */
package unnamed;

import android.util.Pair;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSyncManager extends GroupManager {

	static final Logger LOG = LoggerFactory.getLogger(SmsSyncManager.class);

	/**
	 * Ids of recently saved messages that are not in transit, kept in insertion order so the
	 * iterator's first element is the oldest. shouldSave trims this set and the message-replace-id
	 * handler rewrites entries, both while holding its monitor. 64 is only the initial capacity,
	 * not the limit.
	 */
	final LinkedHashSet<String> recentIds = new LinkedHashSet<String>(64);
	/**
	 * Ids of invite messages seen by shouldSave. Once an id is here, every message carrying it is
	 * skipped, and nothing in this class removes it. Guarded by its own monitor.
	 */
	private final Set<String> pendingIds = new HashSet<String>();
	/**
	 * Outgoing messages keyed by id, from sendPrepared until completeMessage handles the echo with
	 * that id. The message-replace-id handler moves an entry to its new key, and handleMessage
	 * reads it to mark the sent copy failed.
	 */
	final ConcurrentMap<String, ChatMessage> messagesById = new ConcurrentHashMap<String, ChatMessage>();

	public SmsSyncManager(XmppConnection xmppConnection) {
		super(xmppConnection);
	}

	@Override
	public final void registerHandlers() {
		// The parent's handlers are registered first, then the ones below, keyed by element name.
		super.registerHandlers();
		// A single notification and a send error take the same path, and both are handled as
		// non-initial messages.
		analytics.registerHandler("sms-message-notification", new StanzaListener() {
			@Override public void handle(XmlElement child) {
				onSmsMessage(child);
			}
		});
		analytics.registerHandler("message-send-error", new StanzaListener() {
			@Override public void handle(XmlElement child) {
				onSmsMessage(child);
			}
		});

		analytics.registerHandler("sms-messages", new StanzaListener() {
			@Override public void handle(XmlElement sms) {
				handleSmsMessages(sms);
			}
		});

		// The server has given an outgoing message a new id. The map entry, its slot in recentIds
		// and its cache file all move to the new id, so later echoes, failures and duplicate
		// checks find it.
		analytics.registerHandler("message-replace-id", new StanzaListener() {
			@Override public void handle(XmlElement child) {
				final String oid = child.attributes.get("original-id");
				final String nid = child.attributes.get("new-id");
				// Only messages still pending in messagesById can be re-keyed. An id that was
				// already echoed, or never sent from here, is just logged.
				final ChatMessage msg = messagesById.remove(oid);
				if (msg == null) {
					LOG.info("ID replacement for unknown GUID: {}", oid);
				} else {
					messagesById.put(nid, msg);
					synchronized (recentIds) {
						recentIds.remove(oid);
						recentIds.add(nid);
					}
					// The old path is taken before messageId changes and the new one after,
					// because getFile works from the message itself.
					final File oldFile = cacheStrategy.getFile(msg, FileAction.SAVE);
					msg.messageId = nid;
					final File newFile = cacheStrategy.getFile(msg, FileAction.SAVE);
					// The file is moved only when the paths differ, the old file exists and
					// nothing is already at the new path, so an existing file is never
					// overwritten.
					if (oldFile != null && newFile != null && !oldFile.equals(newFile) && oldFile.exists() && !newFile.exists())
						oldFile.renameTo(newFile);
					// Both ids are broadcast asynchronously under the id-update event name.
					final String bunch = MessageDispatcher.instance.createBunchWith("original-id", oid, "new-id", nid);
					MessageDispatcher.instance.notifyAsync(SmsSyncManager.this, "id.update.com.elderix.android.messaging", bunch);
				}

			}
		});

		// Group events. A stanza without a timestamp is ignored entirely. Otherwise the timestamp
		// updates the login's last-seen value, then each group and each of its operations is
		// processed in document order.
		analytics.registerHandler("group_operations", new StanzaListener() {
			@Override
			public void handle(XmlElement gt) {

				String tstamp = gt.attributes.get("timestamp");

				if (tstamp != null) {

					ElderixApplication.getXmppService().findWorldByConnection(getConnection()).login
							.updateLastSeen(Long.parseLong(tstamp), getConnection().config);
					for (XmlElement evtlement : gt.children) {

						// Every "group-" substring is stripped, so "group-42" becomes "42". A
						// missing group-id attribute throws here.
						String gid = evtlement.attributes.get("group-id")
								.replaceAll("group-", "");
						String gname = evtlement.attributes.get("group-name");
						String gavatar = evtlement.attributes
								.get("group-avatar");

						for (XmlElement ople : evtlement.children) {

							String operation = ople.attributes
									.get("operation-type");
							// A missing or non-numeric operation timestamp throws
							// NumberFormatException, which ends processing of the rest of the
							// stanza.
							long timestamp = Long.parseLong(ople.attributes
									.get("timestamp"));
							String guid = ople.attributes.get("guid");
							GroupEventType opType;
							// An operation with no type or no group id is skipped, and the
							// remaining operations still run.
							if (StringUtils.isEmpty(operation)
									|| StringUtils.isEmpty(gid)) {
								LOG.error("Op {} or group {} is not set ",
										operation, gid);
								continue;
							}
							// Every operation is skipped while the service has no SIP world.
							if (ElderixApplication.getXmppService()
									.getSipWorld() == null) {
								LOG.error("sip worlds is not set");
								continue;
							}

							opType = GroupEventType.fromString(operation);

							GroupContact opgContact = ContactManager.INSTANCE
									.getGroup(gid);
							List<NumberInfo> parts = new ArrayList<NumberInfo>();
							List<XmlElement> children = ople.getChildren("member");

							String opguid;
							// A missing operator-guid becomes the placeholder "opt-guid". After
							// this opguid is never empty, so the later empty checks on it only
							// catch a missing operator name.
							if (StringUtils.isEmpty(ople.attributes
									.get("operator-guid")))
								opguid = "opt-guid";
							else
								opguid = ople.attributes.get("operator-guid");

							String opname = ople.attributes.get("operator-name");
							String opPhone = ople.attributes.get("operator-ph") == null ? ""
									: ople.attributes.get("operator-ph");
							String opluPhone = ople.attributes.get("operator-exph") == null ? ""
									: ople.attributes.get("operator-exph");

							// Create is handled inline. Every other type goes through
							// applyGroupOperation, after the group is fetched when it is unknown.
							switch (opType) {
							case create:

								boolean updateRequest = false;
								// A create for a group that is already known is treated as an
								// update of that group.
								if (opgContact == null) {
									opgContact = new GroupContact(gid);

								} else {
									LOG.info("group {} already exists;", gid);
									updateRequest = true;
								}
								if (StringUtils.isEmpty(opguid)
										|| StringUtils.isEmpty(opname)) {
									LOG.error(
											"create: required fields are missing operator-guid={}, operator-name={}",
											opguid, opname);
									break;
								}
								String mguid = UserSettings.instance
										.getTktnGuid();
								// The operator is shown as "You" when its guid matches the local
								// user's guid.
								if (!StringUtils.isEmpty(mguid)
										&& mguid.equals(opguid)) {
									opname = "You";
								}
								// The operator goes into the list first, with priority 0 and
								// isLocal set, ahead of the listed members.
								NumberInfo op = new NumberInfo(
										opguid, 0, opname, NumberType.tktn,
										opPhone, opluPhone);
								op.isLocal = true;
								parts.add(op);

								for (XmlElement memel : children) {
									String name = memel.attributes.get("name");
									String prority = memel.attributes
											.get("prority");
									String guid1 = memel.attributes.get("guid");
									NumberType memberT = NumberType
											.fromString(memel.attributes
													.get("member-type"));
									String phone = memel.attributes
											.get("external-phone") == null ? ""
											: memel.attributes
													.get("external-phone");
									String luphone = memel.attributes
											.get("tktn-did") == null ? ""
											: memel.attributes.get("tktn-did");

									// The local tktn user is shown as "You". A member without a
									// guid falls back to its external phone, then to "external",
									// the same as in the other member loops.
									if (memberT == NumberType.tktn
											&& !StringUtils.isEmpty(mguid)
											&& mguid.equals(guid1))
										name = "You";
									if (StringUtils.isEmpty(guid1)) {
										if (!StringUtils.isEmpty(phone)) {
											guid1 = phone;
										} else {

											guid1 = "external";

										}
									}

									// A missing prority becomes -1. A non-numeric one throws
									// NumberFormatException.
									if (prority != null)
										parts.add(new NumberInfo(guid1,
												Integer.valueOf(prority), name,
												memberT, luphone, phone));
									else
										parts.add(new NumberInfo(guid1,
												-1, name, memberT, luphone,
												phone));

								}

								// For a known group, a list of the same size, operator included,
								// is merged into the current members and the name is left alone.
								// Any other size replaces the members and resets the name.
								// Example: 3 current members and a stanza with the operator plus 2
								// members gives 3, so they merge; the operator plus 3 members
								// gives 4, so they are replaced.
								if (updateRequest
										&& parts.size() == opgContact
												.getMembers().size()) {
									opgContact.mergeMembers(parts);

								} else {
									opgContact.replaceMembers(parts);
									opgContact.setName(StringUtils.isEmpty(gname) ? GroupEvent
											.buildGroupName(opgContact
													.getMembers()) : gname);

								}
								ContactManager.INSTANCE.setGroup(gid,
										opgContact);

								// The info message uses gname, or a name built from the members
								// now stored when gname is empty.
								String displayName = StringUtils.isEmpty(gname) ? GroupEvent
										.buildGroupName(opgContact
												.getMembers()) : gname;
								// The last argument is true only when the group did not exist
								// before this stanza.
								try {
									createMessage(gid,
											InfoType.create, opname
													+ " created group",
											displayName, timestamp, guid,
											updateRequest ? false : true);
								} catch (IOException e) {
									e.printStackTrace();
								}

								break;
							default:
								// The group is unknown here, so its name and members are fetched
								// first. The values are copied into finals for the callback, which
								// runs later.
								if (opgContact == null) {
									LOG.error("group {} does not exist", gid);
									final String fggid = gid;
									final long timestampt = timestamp;
									final String finalguid = guid, fname = gname, favatar = gavatar;
									final GroupEventType ftype = opType;
									fetchGroup(fggid, new AsyncCallback() {
										@Override
										protected void handle(Object arg) {
											@SuppressWarnings("unchecked")
											Pair<String, List<NumberInfo>> data = (Pair<String, List<NumberInfo>>) arg;
											// A null result or an empty member list leaves the
											// group unknown and only shows a toast. The pending
											// operation is dropped.
											if (data == null || data.second.size() == 0) {

												ElderixApplication.showToast("Failed to get group participants for incoming add operation", 1);
											} else {
												String dName = data.first;
												GroupContact opg = new GroupContact(
														fggid, dName);
												// The fetched group is stored and announced before
												// the pending operation is applied, because
												// applyGroupOperation reads the group back from
												// ContactManager.
												opg.replaceMembers(data.second);
												LOG.info(
														"Adding group to the MegaRoster gid={}",
														fggid);
												if (StringUtils.isEmpty(dName)) {
													dName = GroupEvent.buildGroupName(opg.getMembers());
												}
												opg.setName(dName);
												ContactManager.INSTANCE
														.setGroup(fggid, opg);
												try {

													createMessage(
															fggid,
															InfoType.create,
															"Queried group information",
															StringUtils
																	.isEmpty(dName) ? opg
																	.getDisplayName()
																	: dName,
															timestampt,
															finalguid, true);
												} catch (IOException e) {

													e.printStackTrace();
												}

												LOG.info("continue group operation ");
												// The original operation element is still used, so
												// its members and operator fields apply as if the
												// group had been known from the start.
												applyGroupOperation(ftype,
														ople, fggid, fname,
														favatar, timestampt,
														finalguid);

											}
										}
									});

								} else {
									applyGroupOperation(opType, ople, gid,
											gname, gavatar, timestamp, guid);

								}

							}
						}
					}
				}
			}
		});

		// Full group list. New groups are built and stored. Groups already known keep their
		// members and only get a "You are part of this group" info message.
		analytics.registerHandler("query-all-group", new StanzaListener() {
			@Override public void handle(XmlElement gt) {

				for (XmlElement evtlement : gt.children) {

					String gid = evtlement.attributes.get("group-id").replaceAll("group-", "");
					String gname = evtlement.attributes.get("group-name");
					String gavatar = evtlement.attributes.get("group-avatar");
					String adminguid = evtlement.attributes.get("admin-guid");
					List<NumberInfo> parts = new ArrayList<NumberInfo>();
					GroupContact opgContact = ContactManager.INSTANCE.getGroup(gid);
					boolean updateRequest = false;

					List<XmlElement> children = evtlement.getChildren("member");

					String mguid = UserSettings.instance.getTktnGuid();
					boolean isAdmin = StringUtils.isEmpty(mguid) ? false : mguid
							.equals(adminguid);

					if (opgContact != null) {
						LOG.info("group {} already exists;", gid);
						updateRequest = true;
					} else {

						opgContact = new GroupContact(gid);

					}

					for (XmlElement memel : children) {
						String name = memel.attributes.get("name");
						String prority = memel.attributes.get("prority");
						String guid1 = memel.attributes.get("guid");
						NumberType memberT = NumberType.fromString(memel.attributes
								.get("member-type"));
						String phone = memel.attributes.get("external-phone") == null ? ""
								: memel.attributes.get("external-phone");
						String luphone = memel.attributes.get("tktn-did") == null ? ""
								: memel.attributes.get("tktn-did");

						if (StringUtils.isEmpty(guid1)) {
							if (!StringUtils.isEmpty(phone)) {
								guid1 = phone;
							} else {

								guid1 = "external";

							}
						}
						// Only a tktn member whose guid equals admin-guid gets isLocal set.
						boolean amAdm = false;
						if (memberT == NumberType.tktn) {
							if (!StringUtils.isEmpty(mguid) && mguid.equals(guid1))
								name = "You";

							if (!StringUtils.isEmpty(adminguid)
									&& adminguid.equals(guid1)) {
								amAdm = true;
							}
						}

						if (prority != null) {
							NumberInfo p = new NumberInfo(guid1,
									Integer.valueOf(prority), name, memberT,
									luphone, phone);
							if (amAdm)
								p.isLocal = true;
							parts.add(p);
						} else {
							NumberInfo p = new NumberInfo(guid1, -1,
									name, memberT, luphone, phone);
							if (amAdm)
								p.isLocal = true;
							parts.add(p);
						}

					}

					// A missing group name is built from the members once they are set.
					if (!updateRequest) {
						opgContact.replaceMembers(parts);
						if (StringUtils.isEmpty(gname)) {
							gname = GroupEvent.buildGroupName(opgContact
									.getMembers());
						}

						opgContact.setName(gname);
						ContactManager.INSTANCE.setGroup(gid, opgContact);
					} else {

						LOG.error(
								"<query-all-group> Group infomation already exist for {}",
								opgContact.getGroupId());
						// The message uses the current time, a random UUID as its guid, and gname
						// as received, which may be null.
						try {

							createMessage(gid, InfoType.create,
									"You are part of this group", gname,
									System.currentTimeMillis(), UUID
											.randomUUID().toString(), true);

						} catch (IOException e) {
							e.printStackTrace();
						}

					}

				}

			}
		});
	}

	/**
	 * Looks up the inbox file for the SIP session's username, then completes the element as a
	 * non-initial message. Without a session, only the message is handled.
	 */
	protected final void onSmsMessage(XmlElement child) {
		final AccountSession session = ElderixApplication.getXmppService().getSipWorld();
		if (session != null) {
			getInboxFile(session.login.getUsername());
		}
		completeMessage(child, false);
	}

	/**
	 * initial defaults to true when absent, and any value other than "true" (case-insensitive)
	 * means false. Without a timestamp no child message is handled, but the avatar refresh at the
	 * end still runs.
	 */
	protected final void handleSmsMessages(XmlElement sms) {
		final Map<String, String> attributes = sms.attributes;
		String initialString = attributes.get("initial");
		if (initialString == null)
			initialString = "true";
		final boolean initialMessageSet = Boolean.parseBoolean(initialString);
		String timestamp = attributes.get("timestamp");
		if (timestamp != null) {
			ElderixApplication.getXmppService().findWorldByConnection(getConnection()).login
					.updateLastSeen(Long.parseLong(timestamp), getConnection().config);
			for (XmlElement child : sms.children) {
				completeMessage(child, initialMessageSet);
			}
		}

		getModule(AvatarLoader2.class).refreshIfEnabled();
	}

	/**
	 * Decides whether a message is new, checking in this order. An invite is parked in pendingIds
	 * on first sight and not saved, and anything already in pendingIds is skipped. A message that
	 * is not in transit is then checked against recentIds. Last, a message whose cache file
	 * already exists is skipped.
	 */
	private Boolean shouldSave(Message2 message) {
		final ChatMessage chatMessage = (ChatMessage)message;
		synchronized (pendingIds) {
			final boolean contains = pendingIds.contains(chatMessage.messageId);
			if (chatMessage.invite && !contains) {
				pendingIds.add(chatMessage.messageId);
				return false;
			}
			if (contains)
				return false;
		}
		if (!chatMessage.isInTransit()) {
			synchronized (recentIds) {
				// A repeated id is skipped and also removed from the window, so a third copy with
				// the same id passes this check and reaches the file test.
				if (recentIds.remove(chatMessage.messageId))
					return false;
				recentIds.add(chatMessage.messageId);
				// drop the oldest ids once the window is full
				while (recentIds.size() >= 32) {
					final Iterator<String> iterator = recentIds.iterator();
					iterator.next();
					iterator.remove();
				}
			}
		}
		// A message already written to its cache path is not saved again.
		final File file = cacheStrategy.getFile(message, FileAction.SAVE);
		if (file != null && file.exists())
			return false;
		return true;
	}

	/**
	 * The element is resolved into a ChatMessage and handled. Its id then leaves messagesById,
	 * since the echo has been processed. Elements that don't resolve to a message are dropped.
	 */
	private void completeMessage(XmlElement child, boolean initial) {
		ChatMessage chat = (ChatMessage) ActivityThemer.resolveRecord(child, SmsSyncManager.this);
		if (chat != null) {
			chat.initial = initial;
			handleMessage(chat);
			final String messageId = chat.messageId;
			messagesById.remove(messageId);
		}
	}

	@Override
	protected final void handleMessage(Message2 message) {
		// Only messages that pass shouldSave go further. A failure report is not stored itself: it
		// marks the matching sent message in messagesById failed, copies its error text and saves
		// that copy. With no match, nothing is saved.
		if (shouldSave(message)) {
			final ChatMessage chatMessage = (ChatMessage) message;
			if (message.getStatus() == MessageStatus.MessageStatusFailed) {
				final String messageId = chatMessage.messageId;
				final ChatMessage sentMessage = messagesById.get(messageId);
				if (sentMessage != null) {
					sentMessage.setStatus(MessageStatus.MessageStatusFailed);
					sentMessage.setErrorMessage(chatMessage.getErrorMessage());
					saveMessage(sentMessage);
				}
			} else {
				// Outgoing messages with an attachment are registered with MediaCache before the
				// parent stores them.
				if (message instanceof ChatMessage && !message.isIncoming() && message.getAttachment() != null) {
					MediaCache.register(message);
				}
				super.handleMessage(message);
			}
		}
	}

	@Override
	public final void sendPrepared(final ChatMessage2 message) {
		final ChatMessage chatMessage = (ChatMessage) message;
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					if (messagesById.putIfAbsent(chatMessage.messageId, chatMessage) == null)
						SmsSyncManager.super.sendPrepared(chatMessage);
				} catch (IOException e) {
					LOG.error("failed to send message " + message, e);
					messagesById.remove(chatMessage.messageId, chatMessage);
					chatMessage.setStatus(MessageStatus.MessageStatusFailed);
					saveMessage(chatMessage);
				}
			}
		});
	}

	@Override
	public final void checkSMS(final long timestamp) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					analytics.sendPacket("<sms-sync cutoff=\"" + timestamp + "\" />", (byte) 2);
				} catch (IOException e) {
					LOG.error("Cannot send message", e);
				}
			}
		});
	}

	/**
	 * Sends an sms-delete request for one phone number on a background thread. The number is
	 * XML-escaped before it goes into the element, and send errors are only logged.
	 */
	public final void deleteMessage(final String number) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					final StringBuilder sb = new StringBuilder(256)
							.append("<sms-delete>")
							.append("<phone>" + XmlEscaper.escape(number) + "</phone>")
							.append("</sms-delete>");
					analytics.sendPacket(sb.toString(), (byte) 2);
				} catch (IOException e) {
					LOG.error("Cannot delete message", e);
				}
			}
		});
	}
	/**
	 * Same request shape as deleteMessage, but with the escaped group id in a group element.
	 */
	public final void deleteGroup(final String groupid) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					final StringBuilder sb = new StringBuilder(256)
							.append("<sms-delete>")
							.append("<group>" + XmlEscaper.escape(groupid) + "</group>")
							.append("</sms-delete>");
					analytics.sendPacket(sb.toString(), (byte) 2);
				} catch (IOException e) {
					LOG.error("Cannot delete message", e);
				}
			}
		});
	}

	/**
	 * Sends an empty sms-delete-all request on a background thread. Nothing local is cleared here.
	 */
	public final void refreshCache() {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					final StringBuilder sb = new StringBuilder(256)
							.append("<sms-delete-all>")
							.append("</sms-delete-all>");
					analytics.sendPacket(sb.toString(), (byte) 2);
				} catch (IOException e) {
					LOG.error("Cannot delete messages", e);
				}
			}
		});
	}
	/**
	 * Sends an sms-delete-message request for one message guid, escaped, on a background thread.
	 */
	public final void deleteMessageById(final String guid) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override public void run() {
				try {
					final StringBuilder sb = new StringBuilder(256)
							.append("<sms-delete-message>")
							.append("<guid>" + XmlEscaper.escape(guid) + "</guid>")
							.append("</sms-delete-message>");
					analytics.sendPacket(sb.toString(), (byte) 2);
				} catch (IOException e) {
					LOG.error("Cannot delete message", e);
				}
			}
		});
	}

	@Override
	public final void markRead(Set<String> numbers) throws IOException {
		final StringBuilder sb = new StringBuilder(256).append("<mark-sms-read>");
		for (String number : numbers) {
			sb.append("<phone>").append(XmlEscaper.escape(MessageUtils.extractNumber(number))).append("</phone>");
		}
		sb.append("</mark-sms-read>");
		analytics.sendPacket(sb.toString(), (byte) 2);
	}

	/**
	 * Applies one non-create group operation, re-reading the group from ContactManager by id. It
	 * posts an info message into the group thread when something changed.
	 */
	private void applyGroupOperation(GroupEventType operation,
			XmlElement ople, String gid, String gname, String gavatar,
			long timestamp, String guid) {

		GroupContact opgContact = ContactManager.INSTANCE.getGroup(gid);
		List<NumberInfo> parts = new ArrayList<NumberInfo>();
		List<XmlElement> members = ople.getChildren("member");

		String opguid;
		if (StringUtils.isEmpty(ople.attributes.get("operator-guid")))
			opguid = "opt-guid";
		else
			opguid = ople.attributes.get("operator-guid");

		String opname1 = ople.attributes.get("operator-name");
		String opPhone = ople.attributes.get("operator-ph") == null ? ""
				: ople.attributes.get("operator-ph");
		String luopPhone = ople.attributes.get("operator-exph") == null ? ""
				: ople.attributes.get("operator-exph");

		switch (operation) {
		case add:

			// For add, missing operator fields are only logged, and processing continues.
			if (StringUtils.isEmpty(opguid) || StringUtils.isEmpty(opname1))
				LOG.error(
						"required field id missing operator-guid={}",
						opguid);

			if(StringUtils.isEmpty(opname1)){
				LOG.error("required field is missing operator-name={}",opname1);	
			}
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				LOG.info("adding participants to group {}", gid);
				for (XmlElement memel : members) {
					String name = memel.attributes.get("name");
					String memberGuid = memel.attributes.get("guid");

					String prority = memel.attributes.get("prority");

					NumberType memberT = NumberType
							.fromString(memel.attributes
									.get("member-type"));

					String phone = memel.attributes
							.get("external-phone") == null ? ""
							: memel.attributes
									.get("external-phone");
					String luphone = memel.attributes
							.get("tktn-did") == null ? ""
							: memel.attributes.get("tktn-did");

					if (StringUtils.isEmpty(memberGuid)) {
						if (!StringUtils.isEmpty(phone)) {
							memberGuid = phone;
						} else {

							memberGuid = "external";

						}
					}
					NumberInfo p;
					if (prority != null)
						p = (new NumberInfo(memberGuid,
								Integer.valueOf(prority), name,
								memberT, luphone, phone));
					else
						p = (new NumberInfo(memberGuid, -1,
								name, memberT, luphone,
								phone));
					// Members already present are updated in place. Only new ones are added and
					// named in the message.
					if (!opgContact.containsMember(p))
						parts.add(p);
					else
						opgContact.updateMember(p);
				}
				if (parts.size() > 0) {
					opgContact.addMembers(parts);
					try {
						StringBuffer memberNames = new StringBuffer();
						// The message lists each new member's region joined by ", ". With regions
						// A and B the buffer is "A, B, ", and the last two characters are cut to
						// give "A, B".
						for (NumberInfo p : parts) {
							memberNames.append(p.region).append(", ");
						}
						String names = memberNames.toString();
						if (names.length() > 2)
							names = names.substring(0,
									names.length() - 2);
						createMessage(gid, InfoType.add_participants,
								opname1 + " added participants "
										+ names, opname1,
								timestamp, guid, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			

			}

			break;
			
		case exit:
			// The leaving member is the operator itself, matched by operator guid and name.
			if (StringUtils.isEmpty(opguid) || StringUtils.isEmpty(opname1) ) {
				LOG.error(
						"required fields are missing from={}, operator-name={}",
						opguid, opname1);
				break;
			}
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				LOG.info(
						"remove exited participant from group");
				List<NumberInfo> exited = new ArrayList<NumberInfo>();
				NumberInfo del = new NumberInfo(
						opguid, opname1);
				exited.add(del);
								
				opgContact.removeMembers(exited);
				
				
				try {
					createMessage(gid,InfoType.delete_participant, opname1
							+ " exited the group",gname,timestamp, guid, true);
				} catch (IOException e) {
					e.printStackTrace();
				}			
				
			}

			break;
		// Removes the listed members. An info message is only created when removeMembers reports
		// that something was removed.
		case delete:
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				StringBuffer memberNames = new StringBuffer();
				
				for (XmlElement memel : members) {
					String name = memel.attributes.get("name");
					String memberGuid = memel.attributes.get("guid");

					String phone = memel.attributes
							.get("external-phone") == null ? ""
							: memel.attributes
									.get("external-phone");
					if (StringUtils.isEmpty(memberGuid)) {
						if (!StringUtils.isEmpty(phone)) {
							memberGuid = phone;
						} else {

							memberGuid = "external";

						}
					}
					
					parts.add(new NumberInfo(memberGuid, name));
					memberNames.append(name);
				}			

				if (parts.size() > 0) {
					LOG.info(
							"initiating remove participant from group");
					if (opgContact.removeMembers(parts)) {
						
						try {
							createMessage(gid,InfoType.delete_participant, opname1
									+ " deleted participant "+ memberNames.toString(),gname,timestamp, guid, true);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						LOG.info("member not removed");
						break;
					}
				}
			}

			
			break;
		case update_admin:

			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {

				String adminName = ople.attributes
						.get("admin-name");
				String adminguid = ople.attributes
						.get("admin-guid");

				// Both admin attributes are required. The info message goes straight to
				// handleMessage, so it passes the same shouldSave checks as incoming messages.
				if (adminName != null && adminguid != null ) {

					opgContact
							.promoteOwner(new NumberInfo(
									adminguid, adminName));
					String msg1 = "admin is changed to "
							+ adminName;
					InfoMessage upadmn = new InfoMessage(gid,InfoType.update_group_admin, msg1,this,gname,timestamp, guid, adminguid);
					handleMessage(upadmn);				
				}

			}
			break;
		case update_name:
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				// An empty new name leaves the group unchanged and posts nothing.
				if (!StringUtils.isEmpty(gname)) {
					opgContact.setName(gname);
					try {
						createNameUpdate(gid,opname1
								+ " changed group name to " + gname, timestamp, guid, gname);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case update_avatar:
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				// An empty avatar leaves the group unchanged and is only logged.
				if (!StringUtils.isEmpty(gavatar)) {
					opgContact.setGroupAvatar(gavatar);
					try {
						createAvatarUpdate(gid,opname1 + " changed group avatar",gname, timestamp, guid, gavatar);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					LOG.error("group-avatar is empty");
			}
			break;
		case joined_byinvite:
			if (opgContact == null) {
				LOG.error("group {} does not exist", gid);
			} else {
				NumberInfo part = null;
				// only the first listed member is taken
				for (XmlElement memel : members) {
					String name = memel.attributes.get("name");
					String memberGuid = memel.attributes.get("guid");
					String prority = memel.attributes.get("prority");

					NumberType memberT = NumberType
							.fromString(memel.attributes
									.get("member-type"));
					String phone = memel.attributes
							.get("external-phone") == null ? ""
							: memel.attributes
									.get("external-phone");
					String luphone = memel.attributes
							.get("tktn-did") == null ? ""
							: memel.attributes.get("tktn-did");

					if (StringUtils.isEmpty(memberGuid)) {

						if (!StringUtils.isEmpty(phone)) {
							memberGuid = phone;
						} else {
							memberGuid = "external";
						}
					}
					if (prority != null)
						part = (new NumberInfo(memberGuid,
								Integer.valueOf(prority), name,
								memberT, luphone, phone));
					else
						part = new NumberInfo(memberGuid, -1,
								name, memberT, luphone, phone);

					break;
				}
				LOG.info("update group participant {}", part);
				opgContact.markDuplicate(part);
				if(part != null) {
					// The member's number, region, altGuid and guid are attached with setLocation
					// before the message is handled.
					InfoMessage msg = new InfoMessage(gid,
							InfoType.update_group_member_join_state,
							opname1 +" joined the group", this, gname, timestamp, guid);
					msg.setLocation(part.number, part.region, part.altGuid, part.guid);					
					handleMessage(msg);
				}
			}
			break;
		// Types without a case here, create included, are only logged.
		default:
			LOG.error("unrecognized operation {}",
					operation.value);
		}
	}

}

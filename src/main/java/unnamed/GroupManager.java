/*
 * Stores chat messages as files and carries out group chat operations against the messaging
 * server. Incoming, info, error and sent messages pass through handleMessage, which saves them
 * through an ObjectFileStore whose mapper picks a file under dataDir/messages/<account>/<peer> and
 * serializes the message, then announces them through MessageDispatcher. The create, fetch, leave,
 * add, remove, rename and avatar operations each build an XML IQ on a background thread, send it
 * through the connection's sender with a success and an error listener, and report back through an
 * AsyncCallback. In every one of them an error reply or an IOException posts null, so callers must
 * treat null as failure.
 */
package unnamed;

import android.util.Pair;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the base store's message hooks so that messages are written to disk and announced to
 * listeners, and adds the server-side group operations on top.
 */
public class GroupManager extends AbstractMessageStore {
	static final Logger LOG = LoggerFactory.getLogger(GroupManager.class);

	/**
	 * Set once in the constructor from cacheStrategy; saveMessage and saveMessages go through it,
	 * so file placement and format come only from that mapper.
	 */
	private ObjectFileStore<Message2> cache;
	/**
	 * Tells the file store where a message lives and how its bytes are written; a message that is
	 * not a ChatMessage2 gets a null file.
	 */
	protected final FileMapper<Message2> cacheStrategy = new FileMapper<Message2>() {
		@Override
		public final File getFile(final Message2 entity, final FileAction action) {
			if(entity instanceof ChatMessage2) {
				final ChatMessage2 chatMessage = (ChatMessage2) entity;
				String otherTktn = null;
				// The peer folder comes from the group id for incoming or info group and info
				// messages, from the sender for other incoming ones, and from the remote id for
				// outgoing ones, so both directions of a conversation share one folder under
				// getInboxFile.
				if(chatMessage.isIncoming() || chatMessage.isInfo()) {
					if(entity instanceof GroupChatMessage) {
						otherTktn = MessageUtils.normalizeNumber(((GroupChatMessage) entity).getGroupId());
					}
					else if(entity instanceof InfoMessage) {
						otherTktn = MessageUtils.normalizeNumber(((InfoMessage) entity).getGroupId());
					}
					else {
						otherTktn = MessageUtils.normalizeNumber(chatMessage.getFrom());
					}
				}
				else {
					otherTktn = MessageUtils.normalizeNumber(chatMessage.getRemoteId());
				}

				// When normalization gives null, no file is returned for the message.
				if(otherTktn != null) {
					return messageFile(entity, getInboxFile(otherTktn));
				}
			}
			return null;
		}

		// The params map always comes first and a body map follows only when writeFileName returns
		// true, so a stored file holds one or two maps in that order.
		@Override
		public final void writeTo(final Message2 entity, final OutputStream out) throws IOException {
			final HashMap<String, Object> params = new HashMap<String, Object>();
			final HashMap<String, Object> body = new HashMap<String, Object>();
			entity.writeTo(params);
			ActivityThemer.writeMap(params, out);
			if(entity.writeFileName(body)) {
				ActivityThemer.writeMapWithFile(body, out);
			}
			// The mapper closes the stream itself, so the caller gets it back closed.
			out.close();
		}
	};

	/**
	 * Field initializers run after super returns and before the rest of this body, so
	 * cacheStrategy is already set when the file store is built from it.
	 */
	public GroupManager(final XmppConnection analytics) {
		super(analytics);
		cache = new ObjectFileStore<Message2>(cacheStrategy);
	}

	/**
	 * Adds nothing to the base start.
	 */
	@Override
	public void start() {
		super.start();
	}

	/**
	 * Only chat messages get a name: a fixed prefix, the message's id string and a .map suffix,
	 * placed inside the given inbox folder; any other type yields null.
	 */
	public static File messageFile(final Message2 message, final File inbox) {
		String name = null;
		if(message instanceof ChatMessage2) {
			name = "d,_,b" + message.getIdString() + ".map";
		}

		if(name == null) {
			return null;
		}
		return new File(inbox, name);
	}

	/**
	 * Builds dataDir/messages/<account address>/<peer>, with both names passed through
	 * safeFileName; java.io.File resolves the leading slash of the child against the parent, so
	 * the path stays under dataDir.
	 */
	public final File getInboxFile(final String other) {
		final File folder = new File(analytics.getConfig().dataDir, "/messages");
		final File tktnFolder = new File(folder, MessageUtils.safeFileName(ChatMessage2.formatTktnAddress(analytics.getConfig())));
		return new File(tktnFolder, MessageUtils.safeFileName(other));
	}

	/**
	 * Same layout as getInboxFile, but the account folder comes from getRawAddress rather than
	 * formatTktnAddress, so the two folders match only when those addresses give the same safe
	 * name.
	 */
	public final File getOutboxFile(final String other) {
		final File folder = new File(analytics.getConfig().dataDir, "/messages");
		final File tktnFolder = new File(folder, MessageUtils.safeFileName(ChatMessage2.getRawAddress(analytics.getConfig())));
		return new File(tktnFolder, MessageUtils.safeFileName(other));
	}

	/**
	 * A null account name gives null; otherwise the message id itself becomes the last path
	 * segment, without the prefix and suffix that messageFile adds.
	 */
	public final File getMessageFile(final String accountName, final String messageId) {
		File accountFile = null;
		if(accountName != null) {
			final File folder = new File(analytics.getConfig().dataDir, "/messages");
			final File tktnFolder = new File(folder, MessageUtils.safeFileName(accountName));
			accountFile = new File(tktnFolder, MessageUtils.safeFileName(messageId));
		}
		return accountFile;
	}

	/**
	 * Stopping does no work here and does not call the base stop.
	 */
	@Override
	public final void stop() {
	}
	@Override
	protected final void onMessageSent(final Message2 message) {
		final String bus = MessageDispatcher.instance.createBunchWith("message", message, "block", this);
		MessageDispatcher.instance.notifyAsync(this, "outgoing.com.elderix.android.messaging", bus);
	}

	/**
	 * Files a complete message (one whose media comes later once that is fetched), then tells the
	 * messaging listeners about it: an error, info or incoming one by its event, one this account
	 * sent through storeMessage.
	 */
	@Override
	protected void handleMessage(final Message2 message) {
		// The two save conditions are checked separately, so a message that is complete and also
		// has an unattached media URL is saved now and once more when the fetch finishes.
		if (message.isComplete())
			saveMessage(message);
		if (message.isUnattachedMediaUrl()) {
			final MediaCache mediaCache = new MediaCache(message, false);
			mediaCache.fetch(new Runnable() {
				@Override public void run() { saveMessage(message); }
			});
		}
		// Error is tested before info and info before incoming, so a message matching several gets
		// only the first event; only one matching none goes to storeMessage, which saves it again,
		// so a complete sent message is written twice.
		if (message.isError()) {
			final String bunch = MessageDispatcher.instance.createBunchWith("message", message, "block", this);
			MessageDispatcher.instance.notifyAsync(this, "error.com.elderix.android.messaging", bunch);
		} else if (message.isInfo()) {
			final String bunch = MessageDispatcher.instance.createBunchWith("message", message, "block", this);
			MessageDispatcher.instance.notifyAsync(this, "info.com.elderix.android.messaging", bunch);
		} else if (message.isIncoming()) {
			final String bunch = MessageDispatcher.instance.createBunchWith("message", message, "block", this);
			MessageDispatcher.instance.notifyAsync(this, "incoming.com.elderix.android.messaging", bunch);
		} else {
			storeMessage(message);
		}
	}

	@Override
	protected final void deliver(final String groupId, final Runnable callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					GroupManager.super.deliver(groupId, callback);
				}
				catch(final IOException e) {
					LOG.error("android failed to send message to " + groupId, e);
				}
			}
		});
	}

	/**
	 * The target file and format come from cacheStrategy through the store built in the
	 * constructor.
	 */
	public final void saveMessage(final Message2 message) {
		cache.save(message);
	}

	public final void saveMessages(final Iterable<Message2> messages) {
		cache.saveAll(messages);
	}

	/**
	 * Saves a message this account sent and tells the messaging listeners about it.
	 */
	protected final void storeMessage(final Message2 message) {
		saveMessage(message);
		onMessageSent(message);
	}

	/**
	 * Asks the server for the account's messages newer than its last synced time.
	 */
	public final void sync(final String accountKey) {
		checkSMS(AppSettings.instance.getSmsCutoff(accountKey));
	}

	public void checkSMS(final long id) {
		LOG.error("checkSMS not implemented");
	}

	/**
	 * Builds a make-group IQ; the group name is sent only when non-empty, the owner as
	 * remote-name, and each member as a member element carrying its number, its kind as priority
	 * and its region as name.
	 */
	public final void createGroup(final String groupName, final List<NumberInfo> members, final String owner,
			final AsyncCallback<Pair<String, List<NumberInfo>>> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					final XmlElement iq = new XmlElement("make-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					if(!StringUtils.isEmpty(groupName)) {
						iq.attributes.put("group-name", groupName);
					}
					iq.attributes.put("remote-name", owner);
					for(final NumberInfo number : members) {
						final XmlElement member = XmlElement.create("member", number.number);
						member.attributes.put("priority", String.valueOf(number.kind));
						final String region = number.region;
						member.attributes.put("name", region);
						iq.children.add(member);
					}
					// The reply is parsed on the success listener; the error listener only posts
					// null.
					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							// Both the group id and the members element may be absent from the
							// reply; a missing members element leaves the number list empty.
							final String serverGroupId = iq.getValue("group-id");
							final XmlElement members = iq.getChild("members");
							final List<NumberInfo> numbers = new ArrayList<NumberInfo>();
							if(members != null) {
								for(final XmlElement member : members.getChildren("member")) {
									final String name = member.attributes.get("name");
									final String kind = member.attributes.get("priority");
									final String guid = member.attributes.get("guid");
									final NumberType numberType = NumberType.fromString(member.attributes.get("member-type"));
									final String externalPhone;
									if(member.attributes.get("external-phone") == null) {
										externalPhone = "";
									}
									else {
										externalPhone = member.attributes.get("external-phone");
									}
									final String tktnDid;
									if(member.attributes.get("tktn-did") == null) {
										tktnDid = "";
									}
									else {
										tktnDid = member.attributes.get("tktn-did");
									}

									// A member's id is its guid, else its external phone, else the
									// literal external; for example an empty guid with
									// external-phone 5550100 gives 5550100, and neither gives
									// external.
									String cleanNumber = guid;

									if(StringUtils.isEmpty(cleanNumber)) {
										if(!StringUtils.isEmpty(externalPhone)) {
											cleanNumber = externalPhone;
										}
										else {
											cleanNumber = "external";
										}
									}
									// A member with no priority attribute is stored with kind -1.
									if(kind != null) {
										numbers.add(new NumberInfo(cleanNumber, Integer.valueOf(kind), name,
												numberType, tktnDid, externalPhone));
									}
									else {
										numbers.add(new NumberInfo(cleanNumber, -1, name, numberType, tktnDid,
												externalPhone));
									}
								}
							}
							// The pair holds the server's group id and the parsed members, which
							// may be an empty list.
							callback.post(new Pair<String, List<NumberInfo>>(serverGroupId, numbers));
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
						}
					});
				}
				catch(final IOException e) {
					// Failures while building or sending the IQ are logged and reported as null,
					// the same as an error reply.
					LOG.error("", e);
					callback.post(null);
				}
			}
		});
	}

	public final void sendToGroup(final String id, final String text, final Attachment attachment, final String remoteName) throws IOException {
		// Group messages are addressed with a group- prefix, so id 7 is sent to group-7.
		dispatchMessage("group-" + id, text, attachment, false, remoteName, null);
	}

	public final ChatMessage2 createMessage(final String grouuId, final InfoType type, final String to,
			final String nameUpdate, final long timestamp, final String from, final boolean loadStatus) throws IOException {
		// The completed flag is set before handleMessage so the stored copy already carries the load
		// status.
		final InfoMessage infoMessage = new InfoMessage(grouuId, type, to, this, nameUpdate, timestamp, from);
		infoMessage.setCompleted(loadStatus);
		// handleMessage runs on the caller's thread, so the message is saved and announced before
		// it is returned.
		handleMessage(infoMessage);
		return infoMessage;
	}

	public final ChatMessage2 createNameUpdate(final String groupId, final String UserNumber, final long timestamp,
			final String newName, final String sender) throws IOException {
		// Built as an update_name info message and run through handleMessage like createMessage,
		// but its completed flag is not set here.
		final InfoMessage infoMessage = new InfoMessage(groupId, InfoType.update_name, UserNumber, this,
				sender, timestamp, newName);
		handleMessage(infoMessage);
		return infoMessage;
	}

	public final ChatMessage2 createAvatarUpdate(final String groupId, final String UserNumber,
			final String newAvatarId, final long timestamp, final String sender, final String groupName) throws IOException {
		// Uses the constructor form that also takes the group name, then goes through
		// handleMessage like the other info builders.
		final InfoMessage avatarUpdate = new InfoMessage(groupId, InfoType.update_avatar, UserNumber, this,
				newAvatarId, timestamp, sender, groupName);
		handleMessage(avatarUpdate);
		return avatarUpdate;
	}

	/**
	 * Sends a query-group get for one group and posts the group's name, not its id, together with
	 * its members.
	 */
	public final void fetchGroup(final String groupId, final AsyncCallback<Pair<String, List<NumberInfo>>> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					final XmlElement iq = new XmlElement("query-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);

					analytics.sender.sendIq("get", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {

							String rtrn_groupName = null;
							final List<NumberInfo> locations = new ArrayList<NumberInfo>();
							final XmlElement responseGroup = iq.getChild("group");
							// Read once per reply; it is compared against every tktn member's guid
							// below.
							final String myGuid = UserSettings.instance.getTktnGuid();
							if(responseGroup != null) {
								final String retrnGroupId = responseGroup.attributes.get("group-id");
								rtrn_groupName = responseGroup.attributes.get("group-name");
								final String creatorGuid = responseGroup.attributes.get("admin-guid");

								for(final XmlElement member : responseGroup.getChildren("member")) {

									final NumberType numberType = NumberType.fromString(member.attributes.get("member-type"));
									String name = member.attributes.get("name");
									boolean isAdmin = false;
									// Only tktn members are checked: one whose guid equals ours is
									// renamed You, and one whose guid equals admin-guid is flagged
									// as admin; an empty own guid leaves every name as sent.
									if(numberType == NumberType.tktn) {
										if(StringUtils.isEmpty(myGuid)) {
											;
										}
										else if(myGuid.equals(member.attributes.get("guid")))
											name = "You";

										// For example admin-guid g1 and a tktn member with guid g1
										// make that member the admin, which is recorded through
										// isLocal below.
										if(!StringUtils.isEmpty(creatorGuid)
												&& creatorGuid.equals(member.attributes.get("guid"))) {
											isAdmin = true;
										}
									}

									final String kind = member.attributes.get("priority");
									final String guid = member.attributes.get("guid");

									final String externalPhone;
									if(member.attributes.get("external-phone") == null) {
										externalPhone = "";
									}
									else {
										externalPhone = member.attributes.get("external-phone");
									}
									final String tktnDid;
									if(member.attributes.get("tktn-did") == null) {
										tktnDid = "";
									}
									else {
										tktnDid = member.attributes.get("tktn-did");
									}

									String cleanNumber = guid;

									// Same id fallback as in createGroup: guid, then external
									// phone, then external.
									if(StringUtils.isEmpty(cleanNumber)) {
										if(!StringUtils.isEmpty(externalPhone)) {
											cleanNumber = externalPhone;
										}
										else {
											cleanNumber = "external";
										}
									}

									if(kind != null) {
										final NumberInfo loc = new NumberInfo(cleanNumber, Integer.valueOf(kind),
												name, numberType, tktnDid, externalPhone);
										if(isAdmin) {
											loc.isLocal = true;
										}
										locations.add(loc);
									}
									else {
										final NumberInfo loc = new NumberInfo(cleanNumber, -1, name, numberType,
												tktnDid, externalPhone);
										if(isAdmin) {
											loc.isLocal = true;
										}
										locations.add(loc);
									}
								}
							}

							// A reply without a group element posts a null name with an empty
							// list, not null, so callers can tell it apart from an error reply.
							callback.post(new Pair<String, List<NumberInfo>>(rtrn_groupName, locations));
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
			}
		});
	}

	/**
	 * Sends exit-group and posts the group id echoed in the reply, which is null when the reply
	 * carries none.
	 */
	public final void leaveGroup(final String groupId, final AsyncCallback<String> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					final XmlElement iq = new XmlElement("exit-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);
					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							final String serverGroupId = iq.getValue("group-id");
							callback.post(serverGroupId);
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
			}
		});
	}

	/**
	 * The add-member elements carry only the number and the region as name, without the priority
	 * that createGroup sends.
	 */
	public final void addMembers(final String groupId, final List<NumberInfo> members,
			final AsyncCallback<Pair<String, List<NumberInfo>>> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					final XmlElement iq = new XmlElement("update-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);
					for(final NumberInfo number : members) {
						final XmlElement member = XmlElement.create("add-member", number.number);
						final String region = number.region;
						member.attributes.put("name", region);
						iq.children.add(member);
					}
					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							final String serverGroupId = iq.getValue("group-id");
							final XmlElement members = iq.getChild("members");
							final List<NumberInfo> numbers = new ArrayList<NumberInfo>();
							if(members != null) {
								for(final XmlElement member : members.getChildren("member")) {
									final String kind = member.attributes.get("priority");
									String name = member.attributes.get("name");
									final String guid = member.attributes.get("guid");
									final NumberType numberType = NumberType.fromString(member.attributes.get("member-type"));
									final String externalPhone;
									if(member.attributes.get("external-phone") == null) {
										externalPhone = "";
									}
									else {
										externalPhone = member.attributes.get("external-phone");
									}
									final String tktnDid;
									if(member.attributes.get("tktn-did") == null) {
										tktnDid = "";
									}
									else {
										tktnDid = member.attributes.get("tktn-did");
									}

									String cleanNumber = guid;

									if(StringUtils.isEmpty(cleanNumber)) {
										if(!StringUtils.isEmpty(externalPhone)) {
											cleanNumber = externalPhone;
											// Unlike the other parsers, a member with no guid and
											// no name takes its external phone as both id and
											// name; for example external-phone 5550100 with an
											// empty name gives id and name 5550100.
											if(StringUtils.isEmpty(name)) {
												cleanNumber = name = externalPhone;
											}
										}
										else {
											cleanNumber = "external";
										}
									}

									if(kind != null) {
										numbers.add(new NumberInfo(cleanNumber, Integer.valueOf(kind), name,
												numberType, tktnDid, externalPhone));
									}
									else {
										numbers.add(new NumberInfo(cleanNumber, -1, name, numberType, tktnDid,
												externalPhone));
									}
								}
							}
							// The cache refresh follows the callback on both replies, but not
							// after an IOException.
							callback.post(new Pair<String, List<NumberInfo>>(serverGroupId, numbers));

							refreshCache();
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
							refreshCache();
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
			}
		});
	}

	/**
	 * Sends an update-group with one remove-member element whose member-type is chosen in the
	 * order tktn, external, invalid.
	 */
	public final void removeMember(final String groupId, final NumberInfo member, final AsyncCallback<String> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					final XmlElement iq = new XmlElement("update-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);

					final XmlElement numberXml = XmlElement.create("remove-member", member.number);
					final String region = member.region;
					numberXml.attributes.put("name", region);

					if(member.isTktn()) {
						numberXml.attributes.put("member-type", "tktn");
					}
					else if(member.isExternalType()) {
						numberXml.attributes.put("member-type", "external");
					}
					else if(member.isInvalid()) {
						numberXml.attributes.put("member-type", "invalid");
					}
					else {
						// A member of none of those types is not sent: null is posted at once and
						// no refresh happens.
						callback.post(null);
						return;
					}

					iq.addChild(numberXml);

					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							final String glist = iq.getValue("group-id");
							callback.post(glist);
							// Refreshes after both success and error replies, not after an
							// IOException.
							refreshCache();
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
							refreshCache();
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
			}
		});
	}

	public final void renameGroup(final String groupId, final String groupName, final AsyncCallback<String> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					// With an empty name the update carries only the group id.
					final XmlElement iq = new XmlElement("update-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);
					if(!StringUtils.isEmpty(groupName)) {
						iq.children.add(XmlElement.create("group-name", groupName));
					}
					if(!StringUtils.isEmpty(null)) {
						iq.children.add(XmlElement.create("group-avatar", null));
					}
					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							final String glist = iq.getValue("group-id");
							callback.post(glist);
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
				// Placed outside the listeners and the catch, so it runs once sendIq returns or
				// the IOException is logged, without waiting for either reply.
				refreshCache();
			}
		});
	}

	public final void updateAvatar(final String groupId, final String avatartToken, final AsyncCallback<String> callback) {
		UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public final void run() {
				try {
					// The avatar token is added as a group-avatar element only when it is
					// non-empty; otherwise the update carries only the group id.
					final XmlElement iq = new XmlElement("update-group", null, null);
					iq.attributes.put("xmlns", "http://www.elderix.com/sip-msg");
					iq.attributes.put("group-id", groupId);
					if(!StringUtils.isEmpty(null)) {
						iq.children.add(XmlElement.create("group-name", null));
					}
					if(!StringUtils.isEmpty(avatartToken)) {
						iq.children.add(XmlElement.create("group-avatar", avatartToken));
					}
					analytics.sender.sendIq("set", null, iq.toString(), new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							final String glist = iq.getValue("group-id");
							callback.post(glist);
						}
					}, new StanzaListener() {
						@Override
						public final void handle(final XmlElement iq) {
							callback.post(null);
						}
					});
				}
				catch(final IOException e) {
					LOG.error("", e);
					callback.post(null);
				}
				// As in renameGroup, this runs on every path without waiting for a reply.
				refreshCache();
			}
		});
	}

	/**
	 * Runs only while an account session exists, and then syncs from its SMS cutoff.
	 */
	private void refreshCache() {
		// Uses the login's last-seen time, not the AppSettings cutoff that sync passes; with no
		// session nothing is called.
		AccountSession session = ElderixApplication.getXmppService().getSipWorld();
		if(session != null) {
			checkSMS(session.login.getLastSeenTime());
		}
	}
}

/*
 * Base class for all message kinds. It holds text, type, status, attachment and timestamps, fires
 * change events when status or attachment change, and persists itself to and from a string-keyed
 * map. writeTo records a protocol ordinal under "ba" and a chat kind under "br", chosen from the
 * runtime class. The static create reads these back to pick the subclass and then calls readFrom,
 * which each subclass extends by calling super first. Attachments are rebuilt on read through a
 * factory looked up in HandlerRegistry.
 */
package unnamed;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Message2 extends ConnectionEvent<Message2> implements Serializable {
	private static final Logger log =
			LoggerFactory.getLogger(Message2.class);

	/**
	 * Shared by every instance in the process, so ids created in the same second still differ in
	 * their low bits.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(0);

	public MessageType type;
	public boolean initial = false;
	protected MessageStatus status;
	private Attachment attachment;
	/**
	 * Set at construction; readFrom overwrites it with the stored value or 0.
	 */
	protected long timestamp = System.currentTimeMillis();
	/**
	 * Stays 0 for instances from the no-argument constructor until readFrom supplies "bg".
	 */
	private long id = 0;
	protected String text;
	private ChatType chatType;

	protected Message2() {
		super();
	}

	public String getIdString() {
		return Long.toString(timestamp);
	}

	public Message2(String messageText) {
		this();
		// Whole seconds of the timestamp minus a fixed offset fill the upper 32 bits, and the
		// counter fills the lower bits. Example: seconds minus offset 5 and counter 3 give 5 ×
		// 4294967296 + 3 = 21474836483.
		id = (((timestamp / 1000) - 1358284840) * (long) 0x100000000L) + idCounter.incrementAndGet();
		this.text = messageText;
	}

	public final String getText() {
		return this.text;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final Attachment getAttachment() {
		return this.attachment;
	}

	public final void setAttachment(Attachment attachment) {
		// Compared by reference, so setting the same object again fires no event; a failed
		// notification is only logged.
		if (this.attachment != attachment) {
			this.attachment = attachment;
			try {
				this.fireEvent("attchng", null);
			} catch (IOException e) {
				log.error("failed to notify of attachment change: " + e.toString());
			}
		}
	}

	public final boolean isIncoming() {
		return this.type == MessageType.MessageTypeIncoming;
	}

	public final boolean isOutgoing() {
		return this.type == MessageType.MessageTypeOutgoing;
	}

	public final boolean isInfo() {
		return this.type == MessageType.MessageTypeInfo;
	}

	public final boolean isError() {
		return this.type == MessageType.MessageTypeError;
	}

	public final void setText(String value) {
		this.text = value;
	}

	public final void setStatus(MessageStatus value) {
		// The event fires on every call, even when the status is unchanged.
		this.status = value;
		try {
			this.fireEvent("stschng", null);
		} catch (IOException e) {
			log.error("failed to notify of status change: " + e.toString());
		}
	}

	public final MessageStatus getStatus() {
		return this.status;
	}

	public boolean isComplete() {
		return true;
	}

	public final boolean isInTransit() {
		// Failed counts as in transit, together with Sending.
		return this.status == MessageStatus.MessageStatusSending || this.status == MessageStatus.MessageStatusFailed;
	}

	public boolean isReadyToShow() {
		return this.isComplete();
	}

	public final boolean isReceived() {
		return this.type == MessageType.MessageTypeIncoming;
	}

	public String getRemoteId() {
		return null;
	}

	public final boolean isUnattachedMediaUrl() {
		// An attachment counts as present when it has remote or local bytes, or when it is not
		// stored locally; a locally stored one with neither counts as missing.
		boolean hasAttachment = this.attachment != null &&
				(this.attachment.getBytes() != null || this.attachment.getLocalBytes() != null ||
						!this.attachment.isStoredLocally());
		return Attachment.isLocalMediaUrl(this.text) && !hasAttachment;
	}

	public SettingsMap readFrom(Map<String, Object> r) {
		SettingsMap reader = new SettingsMap(r);
		// Missing keys give timestamp 0 and empty text.
		this.timestamp = reader.getLong("bb", 0);
		this.text = reader.getString("bc", "");

		String attachmentUrl = reader.getString("bd2", null);
		if (attachmentUrl != null) {
			// URLs containing "mp4" always request an attachment, even without stored bytes,
			// adding the file name from bd3 when writeFileName saved one. Other URLs are rebuilt
			// only when bytes exist.
			if (attachmentUrl.contains("mp4")) {
				byte[] bytes = reader.getBytes("bd");
				String name = reader.getString("bd3", null);

				if (name != null) {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("bytes", bytes);
					args.put("file", name);
					args.put("url", attachmentUrl);
					Map<String, Object> result = HandlerRegistry.INSTANCE.create(
							"MessageAttachmentFactory.Create",
							args);
					// A null factory result leaves any existing attachment in place.
					if (result != null) {
						this.attachment = (Attachment) result.get("attachment");
					}
				} else {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("bytes", bytes);
					args.put("url", attachmentUrl);
					Map<String, Object> result = HandlerRegistry.INSTANCE.create(
							"MessageAttachmentFactory.Create",
							args);
					if (result != null) {
						this.attachment = (Attachment) result.get("attachment");
					}
				}
			} else {
				byte[] bytes = reader.getBytes("bd");

				if (bytes != null) {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("bytes", bytes);
					args.put("url", attachmentUrl);
					Map<String, Object> result = HandlerRegistry.INSTANCE.create(
							"MessageAttachmentFactory.Create",
							args);
					if (result != null) {
						this.attachment = (Attachment) result.get("attachment");
					}
				}
			}
		}

		int messageType = reader.getInt("be", -1);
		// An absent be (read as -1) keeps the current type; an ordinal beyond MessageType throws
		// ArrayIndexOutOfBoundsException.
		if (messageType >= 0) {
			this.type = MessageType.values()[messageType];
		}

		int status = reader.getInt("bs", -1);
		if (status >= 0) {
			this.status = MessageStatus.values()[status];
		} else {
			this.status = MessageStatus.MessageStatusUnknown;
		}

		this.id = reader.getLong("bg", 0);

		return reader;
	}

	public void writeTo(Map<String, Object> w) {
		// Subclasses are tested before their parents: GroupChatMessage before ChatMessage, and
		// ChatMessage before ChatMessage2, so a parent check cannot catch them first. Classes
		// outside these checks are written as Base.
		ProtocolType protocolType = ProtocolType.Base;
		// Recomputed on every write; only GroupChatMessage writes Group.
		chatType = ChatType.OnetoOne;

		if (this instanceof ErrorMessage) {
			protocolType = ProtocolType.Error;
		} else if (this instanceof LocationMessage) {
			protocolType = ProtocolType.Location;
		} else if (this instanceof SmsMessage) {
			protocolType = ProtocolType.SMS;
		} else if (this instanceof GroupChatMessage) {
			protocolType = ProtocolType.Sip;
			chatType = ChatType.Group;
		} else if (this instanceof ChatMessage) {
			protocolType = ProtocolType.Sip;
		} else if (this instanceof ChatMessage2) {
			protocolType = ProtocolType.Xmpp;
		}

		// create reads these ordinals back, so reordering ProtocolType or ChatType changes how
		// stored entries are rebuilt.
		w.put("ba", protocolType.ordinal());
		w.put("br", chatType.ordinal());
		w.put("bb", this.timestamp);
		w.put("bc", this.text);

		// A null type or status is skipped; readFrom then keeps the type and sets the status to
		// Unknown.
		if (this.type != null) {
			w.put("be", this.type.ordinal());
		}

		if (this.status != null) {
			w.put("bs", this.status.ordinal());
		}

		w.put("bg", id);

		if (this.attachment != null) {
			w.put("bd2", this.attachment.getUrl());
			// Remote bytes take precedence; local bytes are stored only when getBytes returns
			// null. The file name is written separately by writeFileName.
			byte[] data = this.attachment.getBytes();

			if (data != null) {
				w.put("bd", data);
			} else {
				data = this.attachment.getLocalBytes();

				if (data != null) {
					w.put("bd", data);
				}
			}
		}

	}

	public final boolean writeFileName(Map<String, Object> w) {
		// Writes bd3 only for a locally stored attachment with local bytes, and reports whether it
		// did.
		if (this.attachment != null && this.attachment.getLocalBytes() != null && this.attachment.isStoredLocally()) {
			w.put("bd3", this.attachment.getFileName());
			return true;
		}

		return false;
	}

	public static Message2 create(Map<String, Object> r) {
		Message2 result = null;
		Object object = r.get("ba");

		// Without a ba key the map holds no protocol ordinal, so null is returned.
		if (object == null) {
			return null;
		}

		// The cast requires an Integer under ba; any other type throws ClassCastException.
		int index = (int) object;

		// An out-of-range protocol ordinal returns null; an absent or out-of-range br falls back
		// to one-to-one.
		if (index >= 0 && index < ProtocolType.values().length) {
			ProtocolType protocolType = ProtocolType.values()[index];
			ChatType chatType = ChatType.OnetoOne;
			object = r.get("br");

			if (object != null) {
				int chatTypeIndex = (int) object;

				if (chatTypeIndex >= 0 && chatTypeIndex < ChatType.values().length) {
					chatType = ChatType.values()[chatTypeIndex];
				}
			}

			switch (protocolType) {
				case Base:
					result = new Message2();
					break;

				case Xmpp:
					result = new ChatMessage2();
					break;

				case SMS:
					result = new SmsMessage();
					break;

				case Sip:
					result = chatType == ChatType.Group ?
							new GroupChatMessage() :
							new ChatMessage();
					break;

				case Location:
					result = new LocationMessage();
					break;

				case Error:
					result = new ErrorMessage();
					break;

				default:
					return null;
			}

			// Runs the subclass override, which reads this class's keys first.
			result.<Message2>readFrom(r);
		}

		return result;
	}
}

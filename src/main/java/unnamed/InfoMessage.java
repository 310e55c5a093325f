/*
 * Represents a local notice about a group change, such as a rename, admin change or avatar update,
 * shown among chat messages but never sent. The constructors set the info type, take the time from
 * the caller and take the id from the given uuid. readFrom and writeTo persist only the group id
 * and info type on top of the parent keys. Location details are attached afterwards through
 * setLocation.
 */
package unnamed;

import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoMessage extends ChatMessage {
	private static final Logger log5 =
			LoggerFactory.getLogger(InfoMessage.class);

	protected InfoMessage() {
		super();
	}

	public InfoMessage(String groupId, InfoType update_type, String text, AbstractXmppModule connection, String from, long guiTimestamp, String uuid) {
		// from also becomes the remote name through the parent constructor. setTimestamp keeps the
		// server timestamp equal to guiTimestamp, and uuid replaces the random id.
		super(text, connection, from);
		super.setTimestamp(guiTimestamp);
		this.messageId = uuid;
		super.type = MessageType.MessageTypeInfo;
		this.infoType = update_type;
		this.groupId = groupId;
		this.sourceName = from;
	}

	public InfoMessage(String groupId, InfoType update_type, String text, AbstractXmppModule connection, String from, long guiTimestamp, String uuid, String extraInfo) {
		super(text, connection, from);
		super.setTimestamp(guiTimestamp);
		this.messageId = uuid;
		super.type = MessageType.MessageTypeInfo;
		this.infoType = update_type;
		this.groupId = groupId;
		// extraInfo is kept only for admin and avatar updates; for other types it is dropped.
		// sourceName stays null on this constructor.
		if (update_type == InfoType.update_group_admin) {
			this.adminName = extraInfo;
		} else if (update_type == InfoType.update_avatar) {
			this.avatarUrl = extraInfo;
		}
	}

	/**
	 * The group chat id
	 */
	private String groupId;

	/**
	 * The admin name
	 */
	private String adminName;

	private String sourceName;

	private String avatarUrl;

	/**
	 * The info type
	 */
	private InfoType infoType;

	/**
	 * Defaults to true, so a notice counts as complete until setCompleted(false); it is not
	 * persisted.
	 */
	private boolean completed = true;

	private LocationData locationData;

	public final String getGroupId() {
		return this.groupId;
	}

	public final InfoType getInfoType() {
		return this.infoType;
	}

	public final String getAdminName() {
		return this.adminName;
	}

	public final String getSourceName() {
		return this.sourceName;
	}

	public final String getAvatarUrl() {
		return this.avatarUrl;
	}

	public final void setLocation(String name, String address, String lat, String lng) {
		this.locationData = new LocationData(name, address, lat, lng);
	}

	/**
	 * setLocation must run first; until then locationData is null and these four getters throw
	 * NullPointerException.
	 */
	public final String getLocationLabel() {
		return this.locationData.label;
	}

	public final String getLocationAddress() {
		return this.locationData.address;
	}

	public final String getLocationUrl() {
		return this.locationData.url;
	}

	public final String getLocationSummary() {
		return this.locationData.summary;
	}

	@Override
	public final String toXml(XmppConnection connection) {
		// Info messages have no wire form; this fixed text is returned instead of XML.
		return "not applicable";
	}

	@Override
	public final SettingsMap readFrom(Map<String, Object> r) {
		SettingsMap reader = super.readFrom(r);

		if (reader == null) {
			reader = new SettingsMap(r);
		}

		// adminName, sourceName, avatarUrl, location and completed are not restored, so after a
		// reload they are at their defaults.
		this.groupId = reader.getString("smg", null);
		// Missing "itype" is "none", which writeTo leaves out.
		int type = reader.getInt("itype", 0);
		if (type >= 0) {
			// A stored ordinal outside InfoType throws ArrayIndexOutOfBoundsException.
			this.infoType = InfoType.values()[type];
		}

		return reader;
	}

	@Override
	public final void writeTo(Map<String, Object> w) {
		super.writeTo(w);
		w.put("smg", this.groupId);
		// Throws a NullPointerException when infoType is null; "none" is not written, and reads
		// back as none.
		if (this.infoType.ordinal() > 0) {
			w.put("itype", this.infoType.ordinal());
		}
	}

	public final void setCompleted(boolean set) {
		this.completed = set;
	}

	@Override
	public final boolean isComplete() {
		return this.completed;
	}
}

/*
 * Contract for one roster entry: JID, name, nickname, group, photo hash and subscription state,
 * plus a listener hook and remove().
 */
package unnamed;

public interface RosterItem {

	public abstract String getName();

	public abstract void setSubscription(SubscriptionType from);

	public abstract void addListener(RosterListener userEventListener);

	public abstract void setPhotoHash(String hash);

	public abstract void setNickname(String nickname);

	public abstract void setGroup(String group);

	public abstract String getGroup();

	public abstract void remove();

	public abstract SubscriptionType getSubscription();

	/**
	 * May return null; chat-state parsing then names nobody as typing.
	 */
	public abstract String getNickname();

	public abstract String getJid();
}

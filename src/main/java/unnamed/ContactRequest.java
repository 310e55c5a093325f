/*
 * Represents a roster contact, keyed by its jid, and merges the presence of its online resources
 * into one contact state. addListener takes a Presence and records or drops it by resource. It
 * then rebuilds the overall status, status message, capability set and phone flag, firing named
 * events through fireEvent. The resource map and caps set are guarded by the object's lock, while
 * the derived fields are written outside it. getBestResource chooses a resource for calls, and
 * toString writes the contact as a roster item element.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactRequest extends Contact implements RosterItem {
    private static final Logger LOG;
    private String jid;
    /**
     * Highest status across the online resources; Offline until the first update.
     */
    private PresenceMode status2;
    private final Set<String> caps;
    private String avatarHash;
    private String statusMessage;
    /**
     * The caps joined with single spaces; empty before the first accepted update.
     */
    private String capsString;
    /**
     * Maps resource jid to its latest presence. It is null when no resource is online and is never
     * left as an empty map.
     */
    private Map<String, Presence> resources;
    private SubscriptionType subscription;
    private boolean everSeenPhone;
    
    static {
        LOG = LoggerFactory.getLogger(ContactRequest.class);
    }
    
    @Override
    public final String getName() {
        return this.jid;
    }
    
    /**
     * jid is assigned before load() runs, so it is already set during that call.
     */
    public ContactRequest(final String jid) {
        this.status2 = PresenceMode.Offline;
        this.caps = new HashSet<String>();
        this.capsString = "";
        this.subscription = SubscriptionType.Both;
        this.jid = jid;
        this.load();
    }
    
    @Override
    public int hashCode() {
        return this.jid.hashCode();
    }
    
    @Override
    public boolean equals(final Object o) {
        // Equality uses only the jid, matching hashCode, so two instances for the same jid are
        // interchangeable in sets and maps.
        return o == this || (o != null && o instanceof ContactRequest && ((ContactRequest)o).jid.equals(this.jid));
    }
    
    public final String getStatusMessage() {
        return this.statusMessage;
    }
    
    /**
     * Stores the avatar hash and announces it as "avatar-hash-change".
     */
    @Override
    public final void setPhotoHash(final String avatarHash) {
    	this.avatarHash = avatarHash;
    	try {
			fireEvent("avatar-hash-change", null);
		} catch (final IOException ex) {
			ContactRequest.LOG.error("failed to notify about avatar hash changed:" + ex.toString());
		}
    }
    
    public final String getAvatarHash() {
        return this.avatarHash;
    }
    
    public final PresenceMode getStatus2() {
        // Contacts whose jid ActivityThemer.isSmsTalkHost accepts always report None, whatever
        // their resources say.
        return ActivityThemer.isSmsTalkHost(this.jid) ? PresenceMode.None : this.status2;
    }
    
    public final boolean isEverSeenPhone() {
        return this.everSeenPhone;
    }
    
    @Override
    public final void setSubscription(final SubscriptionType subscription) {
        this.subscription = subscription;
    }
    
    @Override
    public final SubscriptionType getSubscription() {
        return this.subscription;
    }
    
    /**
     * Drops every resource presence; status, caps and message keep their values until the next
     * update recomputes them.
     */
    @Override
    public final synchronized void remove() {
        this.resources = null;
    }
    
    /**
     * The listener must be a Presence, since any other type fails the cast with
     * ClassCastException. Nothing is recomputed when updateResource rejects the update.
     */
    @Override
    public final void addListener(final RosterListener rosterListener) {
        Presence bestResource = null;
        if (this.updateResource((Presence)rosterListener)) {
            PresenceMode presenceMode = PresenceMode.Offline;
            synchronized (this) {
                // Caps are rebuilt as the union over all online resources, so a cap disappears
                // once no resource advertises it.
                this.caps.clear();
                if (this.resources != null) {
                    final Iterator<Presence> iterator = this.resources.values().iterator();
                    while (iterator.hasNext()) {
                        Presence presence = iterator.next();
                        this.caps.addAll(presence.caps);
                        // Only a strictly higher status ordinal replaces presenceMode, and
                        // bestResource tracks the resource that last raised it. Ties therefore
                        // keep the earlier resource, and bestResource stays null if no resource
                        // beats Offline's ordinal.
                        if (presence.status.ordinal() > presenceMode.ordinal()) {
                            presenceMode = presence.status;
                        }
                        else {
                            presence = bestResource;
                        }
                        bestResource = presence;
                    }
                }
            }
            // status-change fires only when the merged status actually changes.
            if (this.status2 != presenceMode) {
                this.status2 = presenceMode;
                try {
                    fireEvent("status-change", null);
                }
                catch (IOException ex2) {
                    ContactRequest.LOG.error("failed to notify about status changed:" + ex2.toString());
                }
            }
            // A best resource with no status message leaves the previous message in place.
            if (bestResource != null && bestResource.statusMessage != null) {
                final String statusMessage = bestResource.statusMessage;
                if (this.statusMessage == null || statusMessage == null || !this.statusMessage.equals(statusMessage)) {
                    this.statusMessage = statusMessage;
                    try {
                        fireEvent("message-status-change", null);
                    }
                    catch (final IOException ex3) {
                        ContactRequest.LOG.error("failed to notify about status message changed:" + ex3.toString());
                    }
                }
            }
            final StringBuilder sb;
            synchronized (this) {
                // Capacity is size × 128 characters, so 3 caps reserve 384.
                sb = new StringBuilder((this.caps.size() << 3) * 16);
                for (final String s : this.caps) {
                	sb.append(s).append(' ');
                }
            }
            if (sb.length() != 0) {
                // Drops the trailing separator, turning "a b " into "a b".
                sb.setLength(sb.length() - 1);
            }
            this.capsString = sb.toString();
            // The flag only ever goes from false to true; later losing phone-v1 does not reset it.
            if (!this.everSeenPhone && this.caps.contains("phone-v1")) {
            	this.everSeenPhone = true;
            }
            try {
                // Fired after every accepted update, whether or not the flag changed.
                fireEvent("ever-seen-change", null);
            }
            catch (IOException ex2) {
                ContactRequest.LOG.error("failed to notify about ever seen phone changed:" + ex2.toString());
            }
        }
    }
    
    /**
     * An Offline presence removes its resource and returns false if it was not present, so the
     * caller skips recomputing. Any other status replaces the stored presence for that resource
     * jid.
     */
    private synchronized boolean updateResource(final Presence presence) {
        final String jid = presence.jid;
        if (presence.status == PresenceMode.Offline) {
            if (this.resources == null || this.resources.remove(jid) == null) {
                return false;
            }
            if (this.resources.isEmpty()) {
                this.resources = null;
            }
        }
        else {
            if (this.resources == null) {
                this.resources = new HashMap<String, Presence>(2);
            }
            this.resources.put(jid, presence);
        }
        return true;
    }
    
    @Override
    public final List<ContactPoint> getContactPoints() {
        // Built lazily once, holding a single Jid contact point, and cached in the inherited
        // field.
        if (super.contactPoints == null) {
            super.contactPoints = new ArrayList<ContactPoint>();
            super.contactPoints.add(new ContactPoint(this, this.jid, ContactPointType.Jid));
        }
        return super.contactPoints;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        sb.append("<item jid=\"");
        sb.append(XmlEscaper.escapeHtml(this.jid));
        // The name attribute is written only for a non-null nickname, and the group element only
        // when the group is non-empty.
        sb.append("\" subscription=\"").append(this.subscription.getXmlValue()).append('\"');
        final String rosterName = this.getNickname();
        if (rosterName != null) {
            sb.append(" name=\"").append(XmlEscaper.escapeHtml(rosterName)).append('\"');
        }
        sb.append('>');
        final String status = this.status;
        if (!StringUtils.isEmpty(status)) {
            sb.append("<group>").append(XmlEscaper.escapeHtml(status)).append("</group>");
        }
        return sb.append("</item>").toString();
    }
    
    /**
     * Copies the matches under the lock so the caller can sort them without holding it. When there
     * are no resources it returns the shared immutable empty list, which getBestResource never
     * sorts.
     */
    private synchronized List<Presence> findResourcesWithFeature(final String s) {
        List<Presence> emptyList;
        if (this.resources == null) {
            emptyList = Collections.emptyList();
        }
        else {
            emptyList = new ArrayList<Presence>(this.resources.size());
            for (final Presence presence : this.resources.values()) {
                if (presence.caps.contains(s)) {
                    emptyList.add(presence);
                }
            }
        }
        return emptyList;
    }
    
    public final Presence getBestResource() {
        // newest resource first
        final Comparator comparator = new Comparator() {
            @Override
            public final int compare(final Object o, final Object o2) {
                // The ordering is descending by lastSeen: lastSeen 100 against 200 returns 1, so
                // the 200 entry sorts first.
                final Presence presence = (Presence)o;
                final Presence presence2 = (Presence)o2;
                int n;
                if (presence.lastSeen < presence2.lastSeen) {
                    n = 1;
                }
                else if (presence.lastSeen > presence2.lastSeen) {
                    n = -1;
                }
                else {
                    n = 0;
                }
                return n;
            }
        };
        // Resources advertising phone-v1 win over voice-v1. The result is null when no resource
        // advertises either.
        final List<Presence> resourcesWithFeature = this.findResourcesWithFeature("phone-v1");
        Presence presence = null;
        if (!resourcesWithFeature.isEmpty()) {
            Collections.sort(resourcesWithFeature, comparator);
            presence = resourcesWithFeature.get(0);
        }
        else {
            final List<Presence> resourcesWithFeature2 = this.findResourcesWithFeature("voice-v1");
            if (!resourcesWithFeature2.isEmpty()) {
                Collections.sort(resourcesWithFeature2, comparator);
                presence = resourcesWithFeature2.get(0);
            }
        }
        return presence;
    }
    
    @Override
    public final String getJid() {
        return this.jid;
    }

    /**
     * The bare jid is the key the contact's properties are stored under.
     */
    @Override
    public final String describe() {
        return this.jid;
    }

    /**
     * The roster name is kept as the contact's name, so it also fills the name fields.
     */
    @Override
    public final void setNickname(final String name) {
        super.setName(name);
    }

    @Override
    public final String getNickname() {
        return this.name;
    }

    /**
     * The roster group is kept as the contact's status, which is also the bunch's group.
     */
    @Override
    public final void setGroup(final String group) {
        setStatus(group);
    }

    @Override
    public final String getGroup() {
        return getStatus();
    }
}

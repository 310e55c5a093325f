/*
 * Holds the presence state of one resource jid, filled through the RosterListener callbacks and
 * merged by ContactRequest. The callbacks store status, status message, capability tokens and
 * photo hash. Their callback names differ from the fields they set, as the code shows. lastSeen is
 * stamped at construction and orders resources in getBestResource. toString renders the state as a
 * presence stanza.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public final class Presence implements RosterListener {
    public final String jid;
    PresenceMode status;
    String statusMessage;
    final Set<String> caps;
    private String photoHash;
    /**
     * Creation time in milliseconds; a newer presence sorts ahead in getBestResource.
     */
    long lastSeen;
    
    public Presence(final String jid) {
        this.caps = new HashSet<String>();
        this.lastSeen = System.currentTimeMillis();
        this.jid = jid;
    }
    
    @Override
    public final int hashCode() {
        return this.jid.hashCode();
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Equality uses only the jid, matching hashCode.
        return o == this || (o != null && o instanceof Presence && ((Presence)o).jid.equals(this.jid));
    }
    
    @Override
    public final void onPresenceChanged(final PresenceMode status) {
    	this.status = status;
    }
    
    @Override
    public final void onGroupChanged(final String statusMessage) {
    	this.statusMessage = statusMessage;
    }
    
    /**
     * Replaces the caps with the whitespace-separated tokens of s, so "phone-v1 voice-v1" yields
     * two caps and a null or empty s leaves none.
     */
    @Override
    public final void onNameChanged(final String s) {
    	this.caps.clear();
        if (!StringUtils.isEmpty(s)) {
            final StringTokenizer stringTokenizer = new StringTokenizer(s);
            while (stringTokenizer.hasMoreTokens()) {
                this.caps.add(stringTokenizer.nextToken());
            }
        }
    }
    
    @Override
    public final void onStatusChanged(final String photoHash) {
    	this.photoHash = photoHash;
    }
    
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("<presence from=\"");
        sb.append(XmlEscaper.escapeHtml(this.jid));
        String string;
        // Offline and Subscribe become self-closing stanzas carrying only the type; every other
        // status writes the full body.
        if (this.status == PresenceMode.Offline) {
            string = sb.append("\" type=\"unavailable\"/>").toString();
        }
        else if (this.status == PresenceMode.Subscribe) {
            string = sb.append("\" type=\"subscribe\"/>").toString();
        }
        else {
            sb.append("\"><c ext=\"");
            // The caps are space-joined, and the trailing space is cut before the attribute
            // closes.
            if (!this.caps.isEmpty()) {
            	final Iterator<String> iterator = this.caps.iterator();
            	while (iterator.hasNext()) {
                    sb.append(iterator.next()).append(' ');
            	}
                sb.setLength(sb.length() - 1);
            }
            sb.append("\"/>");
            // A null status, or one whose show is null, omits the show element.
            final String xmlValue = this.status == null ? null : this.status.show;
            if (xmlValue != null) {
                sb.append("<show>").append(xmlValue).append("</show>");
            }
            if (!StringUtils.isEmpty(this.statusMessage)) {
                sb.append("<status>").append(XmlEscaper.escapeHtml(this.statusMessage)).append("</status>");
            }
            if (!StringUtils.isEmpty(this.photoHash)) {
                sb.append("<x><photo>").append(XmlEscaper.escapeHtml(this.photoHash)).append("</photo></x>");
            }
            string = sb.append("</presence>").toString();
        }
        return string;
    }
}

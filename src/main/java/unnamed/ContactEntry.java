package unnamed;

import java.util.Set;

/**
 * One contact item serialized as XML; type is written by enum ordinal.
 */
final class ContactEntry {
    public ContactType type;
    public String jid;
    public String value;

    private String crAttr = "";
    private String srAttr = "";
    public Set<String> emails = null;
    public Set<PhoneNumber> phones = null;
    public Long addedId = null;

    public final void appendXml(final StringBuffer xml) {
        // Ordinals go on the wire, so reordering ContactType changes the protocol.
        xml.append("<i t='" + type.ordinal() + "'>");

        if (jid != null) {
            xml.append("<j>" + XmlEscaper.escape(jid) + "</j>");
        }

        xml.append("<v>" + XmlEscaper.escape(value) + "</v>");
        xml.append("<cr>" + XmlEscaper.escape(crAttr) + "</cr>");
        xml.append("<sr>" + XmlEscaper.escape(srAttr) + "</sr>");

        // Compares Long references with !=; noId is the cached boxed -1, so entries holding that
        // same object skip the ai element.
        if (addedId != AddressBookSyncer.noId) {
            xml.append("<ai>" + addedId + "</ai>");
        }

        if (emails != null && emails.size() > 0) {
            xml.append("<es>");

            for (final String email : emails) {
                xml.append("<e>" + XmlEscaper.escape(email) + "</e>");
            }

            xml.append("</es>");
        }

        if (phones != null && phones.size() > 0) {
            xml.append("<ps>");

            for (final PhoneNumber phone : phones) {
                xml.append("<p t='" + XmlEscaper.escape(phone.getLabel().label) + "'>" + XmlEscaper.escape(phone.getRawNumber()) + "</p>");
            }

            xml.append("</ps>");
        }

        xml.append("</i>");
    }
}

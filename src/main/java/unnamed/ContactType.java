package unnamed;

/**
 * Declaration order defines the numeric type sent in XML.
 */
enum ContactType {
    PHONE,
    JID,
    FB
}

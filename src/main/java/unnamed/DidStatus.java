package unnamed;

public enum DidStatus {
    /**
     * Not assigned to an app user.
     */
    NONE(false),
    /**
     * Assigned to an app user.
     */
    APP(true),
    /**
     * Assigned to an app user with a linked account.
     */
    LINKED(true);

    final boolean registered;


    DidStatus(boolean registered) {
        this.registered = registered;
    }


    /**
     * Matching is by prefix, so "app…" gives APP and "lnk…" gives LINKED. Any other key gives
     * NONE.
     */
    public static DidStatus fromKey(final String s) {
        return StringUtils.startsWith(s, "app") ? APP :
                StringUtils.startsWith(s, "lnk") ? LINKED : NONE;
    }
}

/*
 * Lists the kinds of group event, each paired with its lower-case wire name, and parses incoming
 * text into one of them.
 */
package unnamed;

enum GroupEventType {
    noop ("noop"),
    create("create"),
    add("add"),
    delete("delete"),
    exit("exit"),
    update_admin("update_admin"),
    update_name("update_name"),
    update_avatar("update_avatar"),
    joined_byinvite("joined_byinvite");


    /**
     * Holds the same text as the constant's name.
     */
    public final String value;

    GroupEventType(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case and accepts "join_byinvite" as well as "joined_byinvite". Any text
     * that matches nothing, "noop" included, falls through to noop.
     */
    public static GroupEventType fromString(String text){
        if(StringUtils.equalsIgnoreCase(text, "create")) return create;
        else if(StringUtils.equalsIgnoreCase(text, "add")) return add;
        else if(StringUtils.equalsIgnoreCase(text, "delete")) return delete;
        else if(StringUtils.equalsIgnoreCase(text, "exit")) return exit;
        else if(StringUtils.equalsIgnoreCase(text, "update_admin")) return update_admin;
        else if(StringUtils.equalsIgnoreCase(text, "update_name")) return update_name;
        else if(StringUtils.equalsIgnoreCase(text, "update_avatar")) return update_avatar;
        else if(StringUtils.equalsIgnoreCase(text, "join_byinvite") || StringUtils.equalsIgnoreCase(text, "joined_byinvite")) return joined_byinvite;

        return noop;
    }
}

/*
 * Group-chat information entry recording one group event: creation, members added or removed, a
 * rename, an avatar or admin change, or a member status change. Static factories build each kind;
 * all but createGroup look up the group in ContactManager and return null when the id is unknown.
 * Participants are persisted as two parallel comma-joined strings, numbers under "xcas" and
 * colon-separated details under "s_rmns", and load pairs them back by position. mergeFrom lets a
 * newer event replace participants, admin and avatar, and the display name falls back from the
 * group name to member names to participant numbers.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GroupEvent extends SmsMessage2 {

    /**
     * Filled only for create, add and delete events or by load, and replaced as a whole by
     * mergeFrom.
     */
    private List<NumberInfo> participants;
    private GroupEventType2 eventType;
    private String avatarId;
    private String adminId;

    /**
     * Used for avatar changes: s3 is kept as the avatar id only when the type is avatarChange and
     * is otherwise dropped.
     */
    private GroupEvent(String s, String s1, String s2, String s3, GroupEventType2 type) {
        super(ConversationType.GroupChatInfo, s2, s, s2, s1);
        participants = new ArrayList();
        groupId = s1;
        groupName = s2;
        eventType = type;
        if (type == GroupEventType2.avatarChange) {
            avatarId = s3;
        }
    }

    /**
     * Used by changeAdmin and changeMember; unlike the other constructors, it does not set groupId
     * or groupName itself.
     */
    private GroupEvent(String s, String s1, String s2, NumberInfo participant, GroupEventType2 type) {
        super(ConversationType.GroupChatInfo, s2, s, s2, s1);
        participants = new ArrayList();
        eventType = type;
        if (type == GroupEventType2.adminChange) {
            // participants is still empty at this point, so this loop runs zero times. The role
            // flag stays unset and adminId is taken from the given participant after the loop.
            Iterator iterator = participants.iterator();
            while (iterator.hasNext()) {
                NumberInfo member = (NumberInfo) iterator.next();
                if (member.number.equals(participant.number)) {
                    member.isLocal = true;
                    adminId = participant.number;
                    return;
                }
            }
            adminId = participant.number;

        } else if (type == GroupEventType2.memberChange) {
            // As in the admin branch, the list is empty here, so no member is marked.
            Iterator iterator1 = participants.iterator();
            while (iterator1.hasNext()) {
                NumberInfo member = (NumberInfo) iterator1.next();
                if (member.number.equals(participant.number) || member.guid.equals(participant.guid) || member.altGuid.equals(participant.altGuid)) {
                    member.numberType = NumberType.tktn;
                    return;
                }
            }

        }
    }

    /**
     * For create, add and delete, copies the given members, adds each one's region to names and
     * sets adminId to the number of the last member flagged isLocal. Other types and a null list
     * leave participants empty.
     */
    protected GroupEvent(String s, List<NumberInfo> list, String s1, String s2, GroupEventType2 type) {
        super(ConversationType.GroupChatInfo, s2, s, s2, s1);
        participants = new ArrayList();
        groupId = s1;
        groupName = s2;
        eventType = type;
        if (type == GroupEventType2.nameChange) {
            groupName = s2;
        }
        if (list != null) {
            if (type == GroupEventType2.create || type == GroupEventType2.add || type == GroupEventType2.delete) {
                participants.addAll(list);
                NumberInfo participant;
                for (Iterator iterator = participants.iterator(); iterator.hasNext(); names.add(participant.region)) {
                    participant = (NumberInfo) iterator.next();
                    if (participant.isLocal) {
                        adminId = participant.number;
                    }
                }

            }
        }
    }

    /**
     * An empty name is replaced by one built from the members, for example "Ann, Bob"; no group
     * lookup is made here.
     */
    public static GroupEvent createGroup(String s, List<NumberInfo> list, String s1, String s2) {
        String s3;
        if (StringUtils.isEmpty(s2)) {
            s3 = buildGroupName(list);
        } else {
            s3 = s2;
        }
        return new GroupEvent(s, list, s1, s3, GroupEventType2.create);
    }

    /**
     * Returns null when s1 names no known group; the group's current display name is stored as the
     * group name.
     */
    public static GroupEvent addMembers(String s, List<NumberInfo> list, String s1) {
        GroupContact group = ContactManager.INSTANCE.getGroup(s1);
        if (group != null) {
            return new GroupEvent(s, list, s1, group.getDisplayName(), GroupEventType2.add);
        } else {
            return null;
        }
    }

    public static GroupEvent removeMembers(String s, List<NumberInfo> list, String s1) {
        GroupContact group = ContactManager.INSTANCE.getGroup(s1);
        if (group != null) {
            return new GroupEvent(s, list, s1, group.getDisplayName(), GroupEventType2.delete);
        } else {
            return null;
        }
    }

    /**
     * The argument order shifts here: s1 is the avatar id and s2 the group id.
     */
    public static GroupEvent changeAvatar(String s, String s1, String s2) {
        GroupContact group = ContactManager.INSTANCE.getGroup(s2);
        if (group != null) {
            return new GroupEvent(s, s2, group.getDisplayName(), s1, GroupEventType2.avatarChange);
        } else {
            return null;
        }
    }

    public static GroupEvent changeMember(String s, NumberInfo participant, String s1) {
        GroupContact group = ContactManager.INSTANCE.getGroup(s1);
        if (group != null) {
            return new GroupEvent(s, s1, group.getDisplayName(), participant, GroupEventType2.memberChange);
        } else {
            return null;
        }
    }

    public final String getAvatarId() {
        return avatarId;
    }

    public static GroupEvent changeAdmin(String s, NumberInfo participant, String s1) {
        GroupContact group = ContactManager.INSTANCE.getGroup(s1);
        if (group != null) {
            return new GroupEvent(s, s1, group.getDisplayName(), participant, GroupEventType2.adminChange);
        } else {
            return null;
        }
    }

    /**
     * Stores the new name s1 instead of the group's current display name, with no participants.
     */
    public static GroupEvent changeName(String s, String s1, String s2) {
        if (ContactManager.INSTANCE.getGroup(s2) != null) {
            return new GroupEvent(s, (List<NumberInfo>) null, s2, s1, GroupEventType2.nameChange);
        } else {
            return null;
        }
    }

    @Override
    public final String getGroupName() {
        return groupName;
    }

    /**
     * Region of the first member flagged isLocal, or null when no member is flagged.
     */
    public final String getAdminName() {
        Iterator iterator = participants.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            NumberInfo participant = (NumberInfo) iterator.next();
            if (participant.isLocal) {
                return participant.region;
            }
        } while (true);
        return null;
    }

    /**
     * Marks only the first member matching by number, guid or altGuid; a match on any one of the
     * three is enough.
     */
    public final void updateParticipantStatus(NumberInfo participant) {
        for (Iterator iterator = participants.iterator(); iterator.hasNext(); ) {
            NumberInfo member = (NumberInfo) iterator.next();
            if (member.number.equals(participant.number) || member.guid.equals(participant.guid) || member.altGuid.equals(participant.altGuid)) {
                member.numberType = NumberType.tktn;
                break;
            }
        }

    }

    @Override
    public final String getTypeLabel() {
        return "group-message";
    }

    @Override
    public final String getPluralLabel() {
        return "group-messages";
    }

    /**
     * Caches the group once it is found; a miss is not cached, so later calls repeat the lookup.
     */
    @Override
    public final ContactBunch getContact() {
        ContactBunch contact;
        if (cachedThread != null) {
            return cachedThread;
        }
        contact = ContactManager.INSTANCE.getGroup(groupId);
        if (contact != null) {
            cachedThread = contact;
        }
        return contact;
    }

    /**
     * Collects the first SMS contact point of each member contact and skips members without one.
     * Returns null when the group is unknown or has no member list.
     */
    @Override
    public final List<ContactPoint> getMessages() {
        GroupContact group;
        group = (GroupContact) getContact();
        if (group != null) {
            List<ContactBunch> members;
            List<ContactPoint> points;
            members = group.collectContactPoints();
            points = new ArrayList<ContactPoint>();
            if (members == null) {
                points = null;
            } else {
                Iterator<ContactBunch> iterator = members.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ContactBunch contact2 = iterator.next();
                    List<ContactPoint> list = contact2.getContactPoints(ContactAction.SMS);
                    if (list != null && list.size() > 0) {
                        points.add(contact2.getContactPoints(ContactAction.SMS).get(0));
                    }
                } while (true);
            }
            return points;
        } else {
            return null;
        }
    }

    /**
     * Falls back in order: group name, then the names list when it exists, then participant
     * numbers, with phone numbers formatted for display. The participant step runs only when names
     * is null.
     */
    @Override
    public final String getDisplayName() {
        Object obj;
        Object obj2;
        if (!StringUtils.isEmpty(groupName)) {
            obj2 = groupName;
        } else {
            if (names != null) {
                return getNameList();
            }
            if (participants == null || participants.size() == 0) {
                // Reached when names is null and there are no participants.
                return "group participants not available";
            }
            obj = new StringBuffer();
            Iterator iterator = participants.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                NumberInfo participant = (NumberInfo) iterator.next();
                if (!StringUtils.isPhoneNumber(participant.number)) {
                    ((StringBuffer) (obj)).append(participant.number);
                } else {
                    ((StringBuffer) (obj)).append(NameFormatter.formatForDisplay(participant.number, true, true));
                }
            } while (true);
            return ((StringBuffer) (obj)).toString();
        }
        return ((String) (obj2));
    }

    @Override
    protected final void writeTo(Map<String, Object> map, boolean flag) {
        super.writeTo(map, flag);
        // Participant keys are written only when there are members, so an event without members
        // stores no member data.
        if (participants != null && participants.size() > 0) {
            StringBuilder stringbuilder = new StringBuilder();
            StringBuilder stringbuilder1 = new StringBuilder();
            Iterator iterator = participants.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                NumberInfo participant = (NumberInfo) iterator.next();
                // Both lists end with a trailing comma that is cut off below. The detail entry
                // fields are region:kind:isLocal:role:altGuid:guid:isExternal. The region, a
                // member's name, is URI-encoded, as a comma or colon in it would shift the parse
                // in load.
                stringbuilder.append(participant.number).append(",");
                stringbuilder1.append(Uri.encode(participant.region)).append(":").append(String.valueOf(participant.kind)).append(":").append(Boolean.valueOf(participant.isLocal)).append(":").append(Integer.valueOf(participant.numberType.ordinal())).append(":").append(participant.altGuid).append(":").append(participant.guid).append(":").append(Boolean.valueOf(participant.isExternal)).append(",");
            } while (true);
            String s = stringbuilder.toString();
            map.put("xcas", s.substring(0, s.length() - 1));
            String s1 = stringbuilder1.toString();
            map.put("s_rmns", s1.substring(0, s1.length() - 1));
        }
        // The event type is always written; the avatar and admin ids only when non-empty.
        map.put("grpinfotype", Integer.valueOf(eventType.ordinal()));
        if (!StringUtils.isEmpty(avatarId)) {
            map.put("grpaavatarr", avatarId);
        }
        if (!StringUtils.isEmpty(adminId)) {
            map.put("grpadmin", adminId);
        }
    }

    @Override
    public final SettingsMap load(Map<String, Object> map) {
        SettingsMap parent = super.load(map);
        if (parent == null) {
            parent = new SettingsMap(map);
        }
        // The stored ordinal indexes the current GroupEventType2 order.
        eventType = GroupEventType2.values()[parent.getInt("grpinfotype", eventType.ordinal())];
        avatarId = parent.getString("grpaavatarr", avatarId);
        adminId = parent.getString("grpadmin", adminId);
        // "s_rmns" holds one colon-separated detail entry per number listed in "xcas"
        ArrayList arraylist = new ArrayList();
        // The detail string is split first so that its entries can be matched by index to the
        // numbers below.
        String s = parent.getString("s_rmns", null);
        if (s != null && s.length() > 0) {
            String as[] = s.split(",");
            int j = as.length;
            int k = 0;
            while (k < j) {
                String s1 = as[k];
                arraylist.add(s1);
                k++;
            }
        }
        s = parent.getString("xcas", null);
        if (s != null && s.length() > 0) {
            String as1[] = s.split(",");
            // If the two lists differ in length, no participant is loaded. Example: numbers
            // "111,222" with two detail entries give two members; with three detail entries, none.
            if (as1.length == arraylist.size()) {
                int l = as1.length;
                int i = 0;
                for (int j1 = 0; j1 < l; j1++) {
                    String s2 = as1[j1];
                    String as2[] = ((String) arraylist.get(i)).split(":");
                    // Entries with fewer than seven fields are skipped, but i still advances, so
                    // the pairing stays aligned.
                    if (as2.length >= 7) {
                        // A non-numeric kind or role throws NumberFormatException; the region is
                        // decoded just as writeTo encoded it. Loaded members are appended to
                        // participants and names.
                        NumberInfo participant = new NumberInfo(s2, Integer.parseInt(as2[1]), Uri.decode(as2[0]));
                        participant.isLocal = Boolean.parseBoolean(as2[2]);
                        participant.isExternal = Boolean.parseBoolean(as2[6]);
                        int roleIndex = Integer.parseInt(as2[3]);
                        participant.numberType = NumberType.values()[roleIndex];
                        participant.altGuid = as2[4];
                        participant.guid = as2[5];
                        participants.add(participant);
                        names.add(participant.region);
                    }
                    i++;
                }

            }
        }
        return parent;
    }

    /**
     * Runs the base merge first, then takes the other event's member list by reference when
     * non-empty and its admin and avatar ids when non-null; a non-group entry merges only the base
     * fields.
     */
    @Override
    public final void mergeFrom(Conversation conversation) {
        super.mergeFrom(conversation);
        if (conversation.isGroupInfo()) {
            GroupEvent event = (GroupEvent) conversation;
            if (event.participants != null && event.participants.size() > 0) {
                participants = event.participants;
            }
            if (event.adminId != null) {
                adminId = event.adminId;
            }
            if (event.avatarId != null) {
                avatarId = event.avatarId;
            }
        }
    }

    public final List<NumberInfo> getParticipants() {
        return participants;
    }

    public final List<String> getMemberNames() {
        return names;
    }

    public final String getAdminId() {
        return adminId;
    }

    /**
     * Joins member names with ", ", skipping any member whose region is "you" in any case, and
     * prefers a resolved contact's display name over the region. Example: Ann, You and Bob give
     * "Ann, Bob".
     */
    public static String buildGroupName(List<NumberInfo> list) {
        Iterator iterator = list.iterator();
        StringBuffer stringbuffer = new StringBuffer();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            NumberInfo participant = (NumberInfo) iterator.next();
            if (!StringUtils.equalsIgnoreCase(participant.region, "you")) {
                ContactBunch contact = participant.resolve();
                if (contact != null) {
                    stringbuffer.append(contact.getDisplayName()).append(", ");
                } else {
                    stringbuffer.append(participant.region).append(", ");
                }
            }
        } while (true);
        String s = stringbuffer.toString();
        // Each added name brings a trailing ", ", so a length above 2 means at least one non-blank
        // name; if every member is skipped, or only one blank name is added, the result is "Empty
        // group name".
        if (s.length() > 2) {
            return s.substring(0, s.length() - 2);
        } else {
            return "Empty group name";
        }
    }


    /**
     * Each of these predicates compares eventType, which load replaces with the value from
     * "grpinfotype".
     */
    public final boolean isCreate() {
        return eventType == GroupEventType2.create;
    }


    public final boolean isAdd() {
        return eventType == GroupEventType2.add;
    }


    public final boolean isDelete() {
        return eventType == GroupEventType2.delete;
    }


    public final boolean isNameChange() {
        return eventType == GroupEventType2.nameChange;
    }


    public final boolean isAdminChange() {
        return eventType == GroupEventType2.adminChange;
    }


    public final boolean isAvatarChange() {
        return eventType == GroupEventType2.avatarChange;
    }


    public final boolean isMemberChange() {
        return eventType == GroupEventType2.memberChange;
    }
}

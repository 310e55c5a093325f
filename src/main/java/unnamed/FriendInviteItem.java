/*
 * Data-free marker whose class selects the friend invite message row.
 */
package unnamed;

public final class FriendInviteItem {
    private FriendInviteItem() {}

    public FriendInviteItem(byte unused) {
        this();
    }
}

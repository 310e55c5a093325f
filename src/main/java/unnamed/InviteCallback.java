package unnamed;

/**
 * Outcome of sending an invitation.
 */
public interface InviteCallback {
    void onSent();

    void onFailed();
}

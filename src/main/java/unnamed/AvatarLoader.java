package unnamed;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;

/**
 * Account module that finds avatar images of roster contacts: each avatar is a file in the avatar
 * directory named by the photo hash the contact's presence announced.
 */
public abstract class AvatarLoader extends AbstractXmppModule {

    public AvatarLoader(XmppConnection connection) {
        super(connection);
    }

    /**
     * Path of the account's own avatar file.
     */
    protected abstract String selfAvatarPath();

    protected static File getAvatarDirectory() {
        return new File(ElderixApplication.getFilesDirPath(), "avatars");
    }

    /**
     * Reports the stored file for the request's current photo hash; a request without a hash, or
     * a hash with no stored file, reports failure.
     */
    public void fetchAvatar(ContactRequest request, AvatarCallback callback) {
        String hash = request.getAvatarHash();
        File file = hash == null ? null : new File(getAvatarDirectory(), hash);
        if (file != null && file.exists()) {
            callback.onSuccess(file.getAbsolutePath());
        } else {
            callback.onFailure();
        }
    }
}

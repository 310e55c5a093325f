package unnamed;

/**
 * Result of an avatar fetch: the path of the avatar file, or failure.
 */
public interface AvatarCallback
{
    void onSuccess(String path);

    void onFailure();
}

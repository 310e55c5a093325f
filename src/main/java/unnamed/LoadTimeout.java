package unnamed;

import com.elderix.intandroid.ui.contactlist.AvatarImage;

/**
 * Runnable used both as the image's update token and as the fallback applied when a load ends
 * without a better bitmap.
 */
final class LoadTimeout implements Runnable
{
    private AvatarImage image;

    LoadTimeout(AvatarImage image)
    {
        this.image = image;
    }

    @Override
    public void run()
    {
        // Only the token still owned by the image may apply the default; newer requests have
        // replaced it.
        if (image.updateToken == this)
        {
            // Nothing better was loaded, so show the default bitmap for this size
            image.applyBitmap(image.size.bitmap, this);
        }
    }
}

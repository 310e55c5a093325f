/*
 * Pairs an image with the token queued for it; the request is current only while the image still
 * holds that same token.
 */
package unnamed;

import com.elderix.intandroid.ui.contactlist.AvatarImage;

final class LoadRequest
{
    final AvatarImage image;
    final Runnable callback;

    LoadRequest(AvatarImage image, Runnable callback)
    {
        this.image = image;
        this.callback = callback;
    }

    final boolean isCurrent()
    {
        return image.updateToken == callback;
    }
}

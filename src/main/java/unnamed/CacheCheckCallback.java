/*
 * Visits a contact's NumberContact children and, for the first one that has both a data id and a
 * contact id, resolves the avatar from the number cache, then the device contact photo, and
 * otherwise falls back to loadFromContacts.
 */
package unnamed;

import android.graphics.Bitmap;

final class CacheCheckCallback implements ChildVisitor
{
    private AvatarLoader3 loader;
    /**
     * One-element array so the visitor can tell WorkerLoop whether a usable number was found.
     */
    private boolean[] cacheCheckDone;
    private LoadRequest req;

    CacheCheckCallback(AvatarLoader3 loader, boolean[] cacheCheckDone, LoadRequest req)
    {
        this.loader = loader;
        this.cacheCheckDone = cacheCheckDone;
        this.req = req;
    }

    @Override
    public VisitResult apply(Object o)
    {
        NumberContact number = (NumberContact) o;
        if (number.dataId != 0 && number.contactId != 0)
        {
            cacheCheckDone[0] = true;
            if (req.isCurrent())
            {
                Bitmap bm = loader.bitmapCache.get(number);
                // The LARGE default bitmap is cached by identity as a marker for a number that has
                // no photo, so the content resolver is not queried again for it.
                if (bm == AvatarSize.LARGE.bitmap)
                {
                    loader.loadFromContacts(req);
                }
                else if (bm != null)
                {
                    req.image.applyBitmap(bm, req.callback);
                }
                else
                {
                    bm = number.loadPhoto(req.image.context.getContentResolver());
                    if (bm == null)
                    {
                        loader.bitmapCache.put(number, AvatarSize.LARGE.bitmap);
                        loader.loadFromContacts(req);
                    }
                    else
                    {
                        loader.bitmapCache.put(number, bm);
                        req.image.applyBitmap(bm, req.callback);
                    }
                }
            }
            // The visit stops at the first usable number, even when the request is stale.
            return VisitResult.STOP;
        }
        return VisitResult.CONTINUE;
    }
}

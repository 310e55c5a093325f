/*
 * Reports the result of one fetch started by loadFromContacts to the shared PendingCounter that
 * the loading thread waits on.
 */
package unnamed;

import android.graphics.Bitmap;

final class ContactAvatarCallback implements AvatarCallback
{
    private PendingCounter counter;
    private ContactRequest req;
    private LoadRequest loadRequest;

    ContactAvatarCallback(PendingCounter counter, ContactRequest req, LoadRequest loadRequest)
    {
        this.counter = counter;
        this.req = req;
        this.loadRequest = loadRequest;
    }

    @Override
    public void onSuccess(String hash)
    {
        synchronized (counter)
        {
            // done is read before release() sets it, so only the first success applies its bitmap,
            // fetched from BitmapCache by hash; later successes only decrement pending.
            boolean done = counter.done;
            counter.release(true);
            if (!done && loadRequest.isCurrent())
            {
                Bitmap bm = BitmapCache.instance.get(hash);
                loadRequest.image.applyBitmap(bm, loadRequest.callback);
            }
        }
    }

    @Override
    public void onFailure()
    {
        synchronized (counter)
        {
            counter.release(false);
        }
    }
}

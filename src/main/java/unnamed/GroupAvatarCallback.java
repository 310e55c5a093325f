/*
 * Receives the result of a group avatar load that WorkerLoop starts through AvatarLoader2, and
 * applies the bitmap while the request is still current.
 */
package unnamed;

import android.graphics.Bitmap;

final class GroupAvatarCallback implements AvatarCallback
{
    private PendingCounter counter;
    private GroupContact group;
    private LoadRequest loadRequest;

    GroupAvatarCallback(PendingCounter counter, GroupContact group, LoadRequest loadRequest)
    {
        this.counter = counter;
        this.group = group;
        this.loadRequest = loadRequest;
    }

    @Override
    public void onSuccess(String hash)
    {
        synchronized (counter)
        {
            // Only the first success applies a bitmap, since done is read before release() sets
            // it; failures only decrement the count.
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

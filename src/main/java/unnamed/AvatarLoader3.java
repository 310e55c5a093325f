/*
 * Queues avatar loads for AvatarImage views and serves them from a small pool of background
 * threads running WorkerLoop. request() and the workers share the requests list and threads set
 * under this object's monitor. request() appends to the tail and notifies, and workers take from
 * the tail, so the newest request is served first. Each request carries a LoadTimeout token stored
 * in the image, and a request stops being current once a newer token replaces it. loadFromContacts
 * asks each ContactRequest child's AvatarLoader for an avatar, then waits on a PendingCounter
 * until one succeeds, all fail or time runs out.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.elderix.intandroid.ui.contactlist.AvatarImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load avatars from our asset store or from local address book.
 */
public final class AvatarLoader3
{
    static final Logger LOG = LoggerFactory.getLogger(AvatarLoader3.class);
    /**
     * Sole instance; the constructor is private.
     */
    public static final AvatarLoader3 INSTANCE = new AvatarLoader3();

    /** An Android Bitmap cache. For numbers only, as others are handled via the BitmapCache. */
    final Map<NumberContact,Bitmap> bitmapCache = Collections.synchronizedMap(new LruCache<NumberContact,Bitmap>(32));

    /**
     * Once set, request() ignores new images and each WorkerLoop leaves its loop at the next
     * check.
     */
    boolean shutdown;
    /**
     * Used only to number thread names and never decremented.
     */
    private int threadCount;
    /**
     * Live workers; its size drives the spawn rule in request(), and an idle worker removes
     * itself.
     */
    final Set<Thread> threads = new HashSet<Thread>(4);
    /**
     * Pending requests with the newest at the tail, guarded by this object's monitor.
     */
    final List<LoadRequest> requests = new LinkedList<LoadRequest>();

    private AvatarLoader3() {}

    public synchronized void request(AvatarImage image)
    {
        if (shutdown) return;
        for (Iterator<LoadRequest> iterator = requests.iterator(); iterator.hasNext(); )
        {
            LoadRequest existing = iterator.next();
            // Drops requests whose image has since received a newer token, and any earlier request
            // for this same image, so each image has at most one queued entry.
            if (!existing.isCurrent() || existing.image == image)
                iterator.remove();
        }
        // limit the number of requests
        final int maxRequests = 64;
        // When the queue already holds 64 entries, the oldest are dropped and their callbacks run,
        // showing the default bitmap if that image still holds that token.
        while (requests.size() >= maxRequests)
            requests.remove(0).callback.run();
        LoadTimeout timeout = new LoadTimeout(image);
        // The new token goes in before queueing, which makes any request already taken by a worker
        // for this image non-current.
        image.updateToken = timeout;
        LoadRequest request = new LoadRequest(image, timeout);
        requests.add(request);
        int n = threads.size();
        // With 2 workers, a new one starts once 6 or more requests are queued; with none, one
        // always starts. Since the queue never exceeds 64, spawning stops once 22 workers are
        // alive.
        final boolean spawn = (n == 0 || requests.size() >= n * 3);
        if (spawn)
        {
            String name = "avatar-loader #" + threadCount++;
            Runnable runnable = new WorkerLoop(this);
            Thread t = new Thread(runnable, name);
            t.setPriority(Thread.NORM_PRIORITY - 1); // below default
            threads.add(t);
            t.start();
        }
        // Wakes one worker blocked in wait; a newly started thread finds the request without it.
        notify();
    }

    public synchronized void shutdown()
    {
        shutdown = true;
        // Queued requests are discarded without running their callbacks.
        requests.clear();
        for (Thread thread : threads)
            thread.interrupt();
        threads.clear();
    }

    /**
     * Load the most suitable image from contacts as an avatar of the provided contact.
     */
    static void loadFromContacts(final LoadRequest loadRequest)
    {
        // The wait loop gives up once more than 11000 ms have passed since the first wait, checked
        // after each wait of at most 1100 ms.
        final int timeoutMillis = 10000;
        // A stale request returns silently, because a newer request now owns the image.
        if (!loadRequest.isCurrent()) return;
        final PendingCounter counter = new PendingCounter();
        ContactBunch contact = loadRequest.image.contact;
        if (contact == null) { loadRequest.callback.run(); return; }
        // Holding the counter's monitor makes the callbacks, which synchronize on it, block until
        // wait() releases it, so done and pending are read consistently.
        synchronized (counter)
        {
            // First, gather all child requests
            ArrayList<ContactRequest> requests = new ArrayList<ContactRequest>();
            contact.forEachChild(ContactRequest.class, new CollectCallback(requests));
            // Sort by name
            Collections.sort(requests, new NameComparator());
            // Fire each request
            for (ContactRequest req : requests)
            {
                // Children without presence are skipped and never counted.
                if (req.presence == null)
                    continue;
                AvatarLoader loader = req.presence.findChild(AvatarLoader.class);
                ContactAvatarCallback callback = new ContactAvatarCallback(counter, req, loadRequest);
                // Counting before the fetch keeps pending above zero even if the callback fires at
                // once.
                counter.acquire();
                loader.fetchAvatar(req, callback);
            }
            // done is already true if a fetch succeeded synchronously and its bitmap was applied.
            if (!counter.done)
            {
                // Zero here means no fetch was started or every one failed synchronously, so the
                // default is shown.
                if (counter.pending == 0)
                {
                    loadRequest.callback.run();
                    return;
                }
                long before = SystemClock.elapsedRealtime();
                do
                {
                    // The wait releases the monitor so callbacks can run; release() notifies to
                    // end it early.
                    try { counter.wait(1100); }
                    catch (InterruptedException e) { loadRequest.callback.run(); return; }
                    if (!loadRequest.isCurrent())
                        return;
                    // The succeeding callback has already applied its bitmap.
                    if (counter.done)
                        return;
                    if (counter.pending == 0)
                    {
                        loadRequest.callback.run();
                        return;
                    }
                } while (SystemClock.elapsedRealtime() - before <= (timeoutMillis + 1000));
                // Deadline passed with fetches still pending, so the default is shown.
                loadRequest.callback.run();
            }
        }
    }
}

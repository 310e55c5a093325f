/*
 * Body of each avatar-loader thread. It takes the newest queued request from AvatarLoader3 under
 * the loader's lock, then loads outside the lock, so request() is not held up by a slow load.
 * Group contacts go through the account session's AvatarLoader2. Other contacts first try their
 * NumberContact children via CacheCheckCallback and fall back to loadFromContacts. A thread that
 * still has no work after a 60-second wait removes itself from the pool and exits.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;

final class WorkerLoop implements Runnable
{
    private AvatarLoader3 loader;

    WorkerLoop(AvatarLoader3 loader)
    {
        this.loader = loader;
    }

    @Override
    public void run()
    {
        Thread thread = Thread.currentThread();
        while (!loader.shutdown)
        {
            LoadRequest req;
            synchronized (loader)
            {
                // Checked again under the lock, since the loop condition reads the flag outside
                // it.
                if (loader.shutdown) break;
                if (loader.requests.isEmpty())
                {
                    // An interrupt from shutdown() ends the wait early; the flag check that
                    // follows then stops the thread.
                    try { loader.wait(60000); }
                    catch (InterruptedException e) {}
                    if (loader.shutdown) break;
                    if (loader.requests.isEmpty())
                    {
                        // Leaving the set under the lock keeps request()'s thread count accurate,
                        // so a later request spawns a fresh worker.
                        loader.threads.remove(thread);
                        break;
                    }
                }
                // Taken from the tail, so the newest request is served first.
                req = loader.requests.remove(loader.requests.size() - 1);
            }
            try
            {
                // A stale request is skipped without running its callback.
                if (!req.isCurrent())
                    continue;
                boolean[] cacheCheckDone = { false };

                // group avatars are loaded via the account session; else, we'll load from contacts as usual
                if (req.image.contact instanceof GroupContact)
                {
                    if (!req.isCurrent()) continue;
                    final PendingCounter counter = new PendingCounter();
                    GroupContact group = req.image.contact instanceof GroupContact ? (GroupContact) req.image.contact : null;
                    if (group == null) { req.callback.run(); continue; }
                    GroupAvatarCallback callback = new GroupAvatarCallback(counter, group, req);
                    // No thread waits on this counter; it only lets GroupAvatarCallback apply the
                    // first success alone.
                    counter.acquire();
                    AccountSession session = ElderixApplication.getXmppService() == null ? null : ElderixApplication.getXmppService().getSipWorld();
                    if (session == null) { AvatarLoader3.LOG.error("sip world is null; can't load group avatar"); continue; }
                    AvatarLoader2 loader2 = session.host.findChild(AvatarLoader2.class);
                    loader2.loadAvatar(group, callback);
                }
                else
                {
                    req.image.contact.forEachChild(NumberContact.class, new CacheCheckCallback(loader, cacheCheckDone, req));

                    // Still false means no number child had both ids, so the avatar comes from the
                    // contact's requests.
                    if (!cacheCheckDone[0] && req.isCurrent())
                        loader.loadFromContacts(req);
                }
                // else, if cancelled, do nothing
            }
            catch (Exception e)
            {
                // Errors are logged and the thread moves on to the next request.
                AvatarLoader3.LOG.warn("An error occurred while loading avatar from address book", e);
            }
        }
    }
}

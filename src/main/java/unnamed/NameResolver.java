package unnamed;

import com.elderix.intandroid.ElderixApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches number-to-name lookups; the cache map is unsynchronized and written only inside runOnUi
 * callbacks.
 */
public final class NameResolver {
    public static final NameResolver INSTANCE = new NameResolver();

    final Map<String, String> nameCache = new HashMap<String, String>();

    private NameResolver() {}

    public final void resolveName(final PhoneNumber number, final ResultHandler<String> callback)
    {
        // Numbers without a simple form, such as GuidAddress, always resolve to null.
        if (number == null || number.getSimpleNumber() == null) {
            callback.accept(null);
            return;
        }

        final String key = number.getSimpleNumber();
        final String name = nameCache.get(key);
        if (name != null) {
            callback.accept(name);
            return;
        }

        if (ElderixApplication.getXmppService() == null) {
            callback.accept(null);
            return;
        }

        SignatureService.instance.getDataHandler().lookup(key, new ResultHandler<String>() {
            @Override
            public final void accept(final String resolved) {
                // The result is handed to the UI thread before caching and callback.
                UiThreads.instance.runOnUi(new Runnable() {
                    @Override
                    public final void run() {
                        // Misses are not cached, so a failed lookup is retried next time.
                        if (resolved != null) {
                            nameCache.put(key, resolved);
                        }

                        callback.accept(resolved);
                    }
                }, true);
            }
        });
    }
}

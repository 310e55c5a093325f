/*
 * Background thread that runs one full (non-query) address-book load for a ContactsLoader while
 * holding the loader's lock, so loads started by loadContactsAsync run one after another.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

final class ContactsLoadThread extends Thread {
    private ContactsLoader owner;
    private Context context;
    private Uri uri;

    ContactsLoadThread(ContactsLoader loader, String text, Context context, Uri uri) {
        super(text);
        owner = loader;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final void run() {
        synchronized (this.owner.lock) {
            android.os.Process.setThreadPriority(1);
            this.owner.loadContactsFromUri(this.context, this.uri, false);
        }
    }
}

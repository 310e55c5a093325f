/*
 * Renames each child that forEachChild visits to one new name. It keeps in result the child the
 * bunch should take its name from: the first child visited, replaced by any later NumberContact,
 * so the last NumberContact visited wins. A ContactRequest child is resubscribed through its
 * presence's ContactNameUpdater, and a NumberContact child has its name written through
 * ContactsLoader together with the source contact.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

import java.io.IOException;

final class RenameVisitor implements ChildVisitor
{
    private String newName;
    private Context context;
    private NumberContact source;
    public Contact result;

    RenameVisitor(String newName, Context context, NumberContact source)
    {
        this.newName = newName;
        this.context = context;
        this.source = source;
        result = null;
    }

    @Override
    public final VisitResult apply (Object o)
    {
        Contact child = (Contact)o;
        if(result == null || child instanceof NumberContact)
        {
            result = child;
        }
        child.setName(newName);
        final ContactRequest request;
        if(child instanceof ContactRequest)
        {
            request = (ContactRequest) child;
            final ContactNameUpdater updater = request.presence.findChild(ContactNameUpdater.class);
            // The subscription runs on a background thread; a failure there only shows a toast and
            // logs, and the visit itself carries on.
            UiThreads.instance.executeInBackground(new Runnable() {
               @Override
               public void run() {
                  try {
                     updater.subscribeItem(request);
                  } catch (IOException e) {
                     ElderixApplication.showToast("Failed to rename " + request.getUniqueId (), Toast.LENGTH_SHORT);
                     ContactBunch.log.error("Failed to rename contact " + request.getUniqueId());
                  }
               }
            });
        }

        if(child instanceof NumberContact)
        {
            ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
            ContactsLoader.updateContactName(context, (NumberContact) child, source);
        }
        return VisitResult.CONTINUE;
    }
}

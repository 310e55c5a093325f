/*
 * Renames the group on the server from a background thread, using the SmsSyncManager component,
 * which the assignment shows is a GroupManager. When the service or component is missing it does
 * nothing. On a non-null reply it renames the cached group and creates a name-change info message.
 * On a null reply it shows a failure toast.
 */
package unnamed;

import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.IOException;
import java.util.UUID;

final class RenameGroupTask implements Runnable {

	final GroupDetailsFragment fragment;
	final String newName;

	RenameGroupTask(GroupDetailsFragment groupDetailsFragment, String text) {
		fragment = groupDetailsFragment;
		newName = text;
	}

	@Override
	public final void run() {
		XmppService service = ElderixApplication.getXmppService();
		final GroupManager groupManager;
		if (service != null) {
			groupManager = service.getSipWorld().host.getComponent(SmsSyncManager.class);
		}
		else {
			groupManager = null;
		}
		
		if (groupManager!= null) {
			// The group id is read from the fragment's contact each time it is needed, so the
			// fragment must still hold a group when the reply arrives.
			groupManager.renameGroup(fragment.contact.getGroupId(), newName, new AsyncCallback(){
				@Override
				protected void handle(Object jsonBody) {
					String data = (String)jsonBody;
					if (data == null) {
						Toast.makeText(fragment.getActivity(), "Failed to change name", Toast.LENGTH_SHORT).show();
					}
					else {
						//update group
						GroupContact gContact = ContactManager.INSTANCE.getGroup(fragment.contact.getGroupId());
						if (gContact != null) {
							// The cached group is renamed only after the server accepts; the info
							// message is created even when the group is no longer cached.
							gContact.setName(newName);
						}
						try {
							groupManager.createNameUpdate(fragment.contact.getGroupId(), "You changed group name to "+newName, System.currentTimeMillis(), UUID.randomUUID().toString(), newName);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}

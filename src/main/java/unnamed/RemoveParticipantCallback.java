/*
 * Handles the server's answer to removing one member. A null body or a failed local removal shows
 * a "Failed to remove participant" toast. Otherwise the members are dropped from the cached group
 * and a delete-participant info message naming the removed contact is created.
 */
package unnamed;

import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

final class RemoveParticipantCallback extends AsyncCallback {

private GroupDetailsFragment fragment;
private List participants;
private GroupManager groupManager;
private String groupId;
private ContactBunch bunch;
	
RemoveParticipantCallback(GroupDetailsFragment groupDetailsFragment, List participants, GroupManager groupManager, String groupId, ContactBunch bunch) {
	super();
	fragment = groupDetailsFragment;
	this.participants = participants;
	this.groupManager = groupManager;
	this.groupId = groupId;
	this.bunch = bunch;
}

@Override
protected void handle(Object jsonBody) {
	String data = (String)jsonBody;
	if (data == null) {
		Toast.makeText(fragment.getActivity(), "Failed to remove participant", Toast.LENGTH_SHORT).show();
	}
	else {
		//update group
		GroupContact gContact = ContactManager.INSTANCE.getGroup(fragment.contact.getGroupId());
		if (gContact != null) {
			// The info message is created only if the local group actually changed.
			boolean result = gContact.removeMembers(participants);
			if (result) {
			  try {
						groupManager.createMessage(groupId,InfoType.delete_participant, "You deleted participant "+bunch.getDisplayName(), fragment.contact.getDisplayName(), System.currentTimeMillis(), UUID.randomUUID().toString(), true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				else {
					Toast.makeText(fragment.getActivity(), "Failed to remove participant", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}

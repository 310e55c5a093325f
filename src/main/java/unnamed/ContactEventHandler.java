/*
 * Turns three dispatcher actions into updates of the owning ContactManager. Single and batch
 * contact additions both go through addContact, and only the bunches it reports as newly built are
 * appended to the manager's contacts collection. Group events taken from a GroupEvent conversation
 * are applied to the manager's groupsById map. Every recognised event kind creates a GroupContact
 * when its id is not yet present. Any other action, or a conversation that is not a GroupEvent,
 * changes nothing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Handles contact and group events from the MessageDispatcher on behalf of ContactManager.
 */
final class ContactEventHandler implements EventListener2 {
  private ContactManager owner;
  
  ContactEventHandler(ContactManager contactManager) {
    this.owner = contactManager;
  }
  
  @Override
  public final void onNotify(KeyValueMap map, String action) {
    // addContact returns a bunch only when it built a new one; a contact merged into an existing
    // bunch yields null, and nothing is appended.
    if(action.equals("ContactAdded")) {
      ModuleHost host = (ModuleHost) map.get("-=comesfrom=-");
      Contact contact = (Contact) map.get("cnti");
      ContactBunch output = owner.addContact(contact, host);
      if(output != null) {
        owner.contacts.appendItem(output);
      }
    } else if(action.equals("ManyContactAdded")) {
      ModuleHost host = (ModuleHost) map.get("-=comesfrom=-");
      // In the batch action the value under the same key is a collection, and every item is added
      // with the same host.
      Collection<Contact> contacts = (Collection<Contact>) map.get("cnti");
      List<ContactBunch> bunches = new ArrayList<ContactBunch>();
      for(Contact contact : contacts) {
        ContactBunch bunch = owner.addContact(contact, host);
        if(bunch != null) bunches.add(bunch);
      }
      // New bunches are appended with one appendAll call for the whole batch instead of one
      // appendItem per contact.
      owner.contacts.appendAll(bunches);
    } else if(action.equals("MsgGroupAdded")) {
      Conversation conv = (Conversation) map.get("gkey");
      // A missing conversation, or one of another type, is dropped without logging.
      if(conv == null || !(conv instanceof GroupEvent)) return;
      ContactManager.LOG.info("parsing history groupchatevent time={}", conv.getTimestamp());
      GroupEvent groupEvent = (GroupEvent) conv;
      // The kind flags are tested in this order and only the first true one acts, so an event
      // reporting several kinds is handled as the earliest.
      if (groupEvent.isCreate()) {
        ContactManager.LOG.info("parsing groupchatevent create id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        // Lookups use the raw group id while new groups are stored under getGroupId();
        // setGroup/getGroup instead strip the "@" suffix.
        GroupContact cb =  owner.groupsById.get(groupEvent.getGroupId());
        // A repeated create leaves the existing group untouched; only a new group takes the
        // event's participants and avatar.
        if (cb == null) {
          GroupContact gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          gcb.replaceMembers(groupEvent.getParticipants());
          gcb.setGroupAvatar(groupEvent.getAvatarId());
          
          
          
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
      } else if (groupEvent.isAdd()) {
        ContactManager.LOG.info("parsing groupchatevent add id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        GroupContact gcb = owner.groupsById.get(groupEvent.getGroupId());
        if (gcb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");    
          gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
        // Both new and existing groups take the event's participant list through replaceMembers.
        gcb.replaceMembers(groupEvent.getParticipants());
        
      } else if (groupEvent.isDelete()) {
        GroupContact gcb = owner.groupsById.get(groupEvent.getGroupId());
        if (gcb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");   
          gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
        ContactManager.LOG.info("parsing groupchatevent delete id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        if (gcb!=null) {
          gcb.replaceMembers(groupEvent.getParticipants());
        }
        
      } else if (groupEvent.isNameChange()) {
        GroupContact gcb = owner.groupsById.get(groupEvent.getGroupId());
        if (gcb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");  
          gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
        ContactManager.LOG.info("parsing groupchatevent name change name={}", groupEvent.getGroupName());
        if (gcb!=null) {

          gcb.setName(groupEvent.getGroupName());

        }
      } else if(groupEvent.isAdminChange()) {
        ContactManager.LOG.info("parsing groupchatevent admin change id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        ContactManager.LOG.info("parsing groupchatevent admin change admin={}", groupEvent.getAdminName()); 
        GroupContact gcb = owner.groupsById.get(groupEvent.getGroupId());
        if (gcb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");   
          gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
        
        ContactManager.LOG.info("parsing groupchatevent admin change admin={}", groupEvent.getAdminId()); 
        if (gcb!=null) {
          gcb.promoteOwner(new NumberInfo(groupEvent.getAdminId(), 0, "admin"));
        }
        
      } else if(groupEvent.isAvatarChange()) {
        ContactManager.LOG.info("parsing groupchatevent avatar change id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        GroupContact gcb = owner.groupsById.get(groupEvent.getGroupId());
        if (gcb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");
          gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
        ContactManager.LOG.info("parsing groupchatevent avatar change path={}", groupEvent.getAvatarId());
        if (gcb!=null) {
          gcb.setGroupAvatar(groupEvent.getAvatarId());
        }
        
        
      } else if(groupEvent.isMemberChange()){
        ContactManager.LOG.info("parsing groupchatevent member update id={}, name={} ", groupEvent.getGroupId(), groupEvent.getGroupName());
        GroupContact cb = owner.groupsById.get(groupEvent.getGroupId());
        if (cb == null) {
          ContactManager.LOG.info("parsing groupchatevent create gcb");    
          GroupContact gcb = new GroupContact(groupEvent.getGroupId(), groupEvent.getGroupName());
          owner.groupsById.put(gcb.getGroupId(), gcb);
        }
      }
    }

  }
}

package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a collection of messages and other events from particular
 * conversation.
 */
public class MessageHistory extends BaseEntity<MessageHistory> implements EventListener2 {
  /**
   * Shared by the helper tasks and visitors in this package for their error and info logs.
   */
  static final Logger LOG = LoggerFactory.getLogger(MessageHistory.class);
  /**
   * Message file names are sorted by this before paging, so paging is by name order, not by file
   * time.
   */
  private static Comparator<File> FILE_NAME_COMPARATOR = new FileNameComparator();
  final ContactBunch contact;
  private String jid;
  /* Indicates that messages have been loaded from disk. */
  boolean loaded;
  /* User registered callbacks which will be executed in order after messages have been loaded from disk. */
  List<ResultHandler<MessageHistory>> loadCallbacks;
  /* Indicates if there are more items to be loaded. */
  private boolean hasMore;

  /* Index of the first loaded file in the sorted file list; -1 before the first load. */
  private int loadOffset = -1;

  /**
   * Items are appended in arrival order; one entry per message, placeholders dropped on each
   * insert.
   */
  private final FilteredArrayCollection<MessageThread> messages = new FilteredArrayCollection<MessageThread>();

  /**
   * Index from message id to its entry; kept in step with messages by insertMessage and
   * removeMessageById.
   */
  private final Map<String, MessageThread> messagesById = new HashMap<String, MessageThread>();

  public MessageHistory(ContactBunch contact, XmppService service) {
    // All five events are registered against the same tracker; unregisterHandlers drops them all
    // at once.
    MessagingHandler handler = service.getTracker();
    //View updates
    MessageDispatcher.instance.register(this, "incoming.msg.MessagingHandler", handler);
    MessageDispatcher.instance.register(this, "outgoing.msg.MessagingHandler", handler);
    MessageDispatcher.instance.register(this, "error.msg.MessagingHandler", handler);
    MessageDispatcher.instance.register(this, "uid.update.MessagingHandler", handler);
    MessageDispatcher.instance.register(this, "info.msg.MessagingHandler", handler);

    this.contact = contact;
    this.loaded = false;
  }

  /**
   * Clears the pending flag of this conversation's pending chat messages and hands them, per account,
   * to the account's message store. Stored SMS messages of the affected senders are cleared in the background.
   */
  public final void flushSmsQueue() {
    // Pending messages grouped by account, so each account's store is handed only its own
    // messages.
    Map<String, List<ChatMessage2>> accounts = new HashMap<String, List<ChatMessage2>>();
    // Only the last message of each entry is examined; earlier messages in an entry are never
    // flushed here.
    for (MessageThread mt : messages) {
      Message2 msg = mt.getLastMessage();
      if (!(msg instanceof ChatMessage2)) {
        continue;
      }
      final ChatMessage2 cmsg = (ChatMessage2) msg;
      if (!cmsg.isPending()) {
        continue;
      }

      // The local list shadows the field of the same name; it holds one account's pending
      // messages.
      List<ChatMessage2> messages = accounts.get(cmsg.account);
      if (messages == null) {
        messages = new ArrayList<ChatMessage2>();
        accounts.put(cmsg.account, messages);
      }

      messages.add(cmsg);
    }

    Set<String> senders;
    List<Message2> storedMessages;
    for (String account : accounts.keySet()) {
      List<ChatMessage2> messages = accounts.get(account);
      senders = new HashSet<String>();
      storedMessages = new ArrayList<Message2>();

      for (ChatMessage2 msg : messages) {
        // Rechecked because a message could have been cleared between collection and this loop.
        if (msg.isPending()) {
          msg.clearPending();
          storedMessages.add(msg);
        }
        // SMS senders are keyed by thread id, others by sender address; a null sender is skipped.
        if (msg instanceof SmsMessage) {
          senders.add(((SmsMessage) msg).threadId2);
        } else if (msg.getFrom() != null) {
          senders.add(msg.getFrom());
        }
      }

      // Accounts without a session or that are offline keep their pending flags cleared but get no
      // eviction or store clearing.
      AccountSession s = ElderixApplication.getXmppService().findWorld(account);
      if (s != null && s.login.getPresence() != PresenceMode.Offline) {
        GroupManager m = s.host.findChild(GroupManager.class);
        m.saveMessages(storedMessages);
        UiThreads.instance.executeInBackground(new ClearSmsTask(m, senders));
      }
    }
  }

  public final void unregisterHandlers() {
    MessageDispatcher.instance.unregisterAll(this);
  }

  public final boolean hasNoMessages() {
    return messages.isEmpty();
  }


  /**
   * True if messages can be paginated when loading, that is, more messages
   * can be loaded.
   */
  public final boolean hasMore() {
    return hasMore;
  }

  public final void addLoadCallback(ResultHandler<MessageHistory> callback) {
    addLoadCallback(true, callback);
  }

  public final void addLoadCallbackDeferred(ResultHandler<MessageHistory> callback) {
    addLoadCallback(false, callback);
  }

  /**
   * If a load is already running the callback just queues. With checkLoaded, an already loaded
   * history answers at once on the calling thread; otherwise a new background load starts and the
   * callback runs when it ends.
   */
  private void addLoadCallback(boolean checkLoaded, ResultHandler<MessageHistory> callback) {
    if (loadCallbacks != null) {
      loadCallbacks.add(callback);
    } else if (checkLoaded && loaded) {
      callback.accept(this);
    } else {
      loadCallbacks = new ArrayList<ResultHandler<MessageHistory>>(2);
      loadCallbacks.add(callback);

      UiThreads.instance.executeInBackground(new LoadTask(this));
    }
  }

  /**
   * Loads the next page of messages from disk and inserts them in creation-time order.
   */
  final void loadFromDisk() {
    // We first traverse the contact hierarchy to collect all message locations.
    Map<File, String> directories = new HashMap<File, String>();
    // Group conversations read one inbox, and only for new accounts; other contacts gather paths
    // from each child source.
    if (contact instanceof GroupContact) {
      if (AppSettings.instance.isNewTktnAccount()) {
        XmppService s = ElderixApplication.getXmppService();
        GroupManager sm = null;
        if (s != null) {
          sm = s.getSipWorld().host.findChild(GroupManager.class);
        }

        if (sm != null) {
          String gid = MessageUtils.normalizeNumber(((GroupContact) contact).getGroupId());
          File dir = sm.getInboxFile(gid);
          if (dir != null && !directories.containsKey(dir)) {
            directories.put(dir, gid);
          }
        }
      }
    } else {
      contact.forEachChild(Contact.class, new PathCollector(this, directories));
    }

    // At this stage we have all the directories where messages are stored, each with an associated email.
    // We will now fetch list of files for each directory and sort it.
    ArrayList<Message2> loadedMessages = new ArrayList<Message2>(80);
    // Fills at most one page of 40 files; hasMore and loadOffset are updated as a side effect.
    loadFilesInto(loadedMessages, directories);

    // Now we sort all messages by creation time so we can display in correct order.
    Collections.sort(loadedMessages, new MessageTimeComparator());

    for (Message2 message : loadedMessages) {
      // Silent, so a page load fires no new-message notifications.
      insertMessage(message, true);
    }
  }

  public final void clearAll(boolean forward) {
    messages.clearView();
    CallHistory.INSTANCE.markContactRead(contact, forward);
    // Files are deleted on a plain thread; the view is cleared first so the screen empties at
    // once.
    new Thread(new DeleteTask(this)).start();
  }

  private void addMessageIfAllowed(Message2 msg) {
    // For old accounts, messages still being sent are not shown until their status changes.
    if (AppSettings.instance.isNewTktnAccount() || msg.getStatus() != MessageStatus.MessageStatusSending) {
      insertMessage(msg, false);
    }
  }

  public final boolean isLastSending() {
    return messages.size() > 0 ? messages.getAt(messages.size() - 1).getLastMessage().getStatus() == MessageStatus.MessageStatusSending : false;
  }

  private void insertMessage(Message2 msg, boolean silent) {
    // The entry is built before placeholders are dropped, so its index is the pre-removal size.
    MessageThread entry = new MessageThread(messages.size());
    entry.updateMessage(msg);

    // Delete placeholder entries.
    HashSet<MessageThread> delete = new HashSet<MessageThread>();
    for (MessageThread th : messages) {
      if (th.isPlaceholder()) {
        delete.add(th);
      }
    }

    if (!delete.isEmpty()) {
      for (MessageThread th : delete) {
        messages.remove(th);
      }
    }

    // Remove last message entry if it is a chat message that is still being sent.
    if (messages.size() > 0) {
      Message2 lastMsg = messages.getAt(messages.size() - 1).getLastMessage();
      if (lastMsg.getStatus() == MessageStatus.MessageStatusSending) {
        if (lastMsg instanceof ChatMessage || lastMsg instanceof GroupChatMessage || lastMsg instanceof InfoMessage) {
          removeMessageById(((ChatMessage) lastMsg).messageId);
        }
      }
    }


    if (msg instanceof ChatMessage || msg instanceof GroupChatMessage || msg instanceof InfoMessage) {
      final String id = ((ChatMessage) msg).messageId;
      // An entry with the same id is replaced, so a duplicate id moves the message to the end.
      MessageThread old = getMessageById(id);
      if (old != null) {
        messages.remove(old);
        removeMessageById(id);
      }

      if (getMessageById(id) == null) {
        messagesById.put(id, entry);
      }
    }

    messages.appendItem(entry);

    if (!silent) {
      try {
        fireEvent("new-message", null);
      } catch (Exception ex) {
        LOG.error("Failed to notify about new message:", ex);
      }
    }
  }

  public final FilteredArrayCollection<MessageThread> getMessages() {
    return messages;
  }

  /**
   * Reads the next page of up to 40 message files from the given directories into loaded.
   */
  private void loadFilesInto(ArrayList<Message2> loaded, Map<File, String> directories) {
    // Get a unified file list, sorted by name.
    ArrayList<File> filelist = new ArrayList<File>(80);
    for (Map.Entry<File, String> e : directories.entrySet()) {
      final File dir = e.getKey();
      LOG.info("Loading messages for {} from {}", e.getValue(), dir);

      File[] files = dir.listFiles();
      if (files != null) {
        filelist.addAll(Arrays.asList(files));
      }
    }

    if (filelist.isEmpty()) {
      hasMore = false;
      return;
    }

    // Names are assumed to sort oldest first, so the highest offsets are the newest files.
    Collections.sort(filelist, FILE_NAME_COMPARATOR);

    int toLoad = 40;
    int offset;
    // Later pages step 40 files back. Example: with 100 files the first page is 60 to 99, the next
    // 20 to 59, then 0 to 19 with hasMore false.
    if (loadOffset >= 0) {
      offset = loadOffset - toLoad;
      if (offset < 0) {
        // offset is negative here, so toLoad shrinks by the overshoot.
        toLoad += offset;
        offset = 0;
        hasMore = false;
      }
    } else if (filelist.size() <= toLoad) {
      // All files fit into one page.
      offset = 0;
    } else {
      // Load only the newest page.
      offset = filelist.size() - toLoad;
      hasMore = true;
    }

    loadOffset = offset;
    // Adjust number so we don't try to read non-existing file at the end.
    if (offset + toLoad > filelist.size()) {
      toLoad = filelist.size() - offset;
    }

    for (int i = 0; i < toLoad; i++) {
      try {
        File file = filelist.get(offset + i);

        String name = file.getName();
        // Files in the old format are deleted instead of loaded.
        if (name.contains("d,_,b") && name.endsWith(".map")) {
          FileInputStream fis = new FileInputStream(file);
          Map<String, Object> obj = ActivityThemer.readMap(fis);
          fis.close();

          Message2 msg = Message2.create(obj);
          if (msg != null) {
            loaded.add(msg);
          }
        } else {
          LOG.info("came accross very old message {}, deleting...", name);
          file.delete();
        }
      } catch (Exception ex) {
        LOG.error("Cannot read message", ex);
      }
    }
  }

  /**
   * Deletes the stored files of this conversation whose names contain the given id.
   *
   * @param id message id
   */
  private void deleteMessageFiles(String id) {
    // We first traverse the contact hierarchy to collect all message locations.
    Map<File, String> directories = new HashMap<File, String>();
    if (contact instanceof GroupContact) {
      if (AppSettings.instance.isNewTktnAccount()) {
        XmppService s = ElderixApplication.getXmppService();
        GroupManager sm = null;
        if (s != null) {
          sm = s.getSipWorld().host.findChild(GroupManager.class);
        }

        if (sm != null) {
          String gid = MessageUtils.normalizeNumber(((GroupContact) contact).getGroupId());
          File dir = sm.getInboxFile(gid);
          if (dir != null && !directories.containsKey(dir)) {
            directories.put(dir, gid);
          }
        }
      }
    } else {
      contact.forEachChild(Contact.class, new SmsPathCollector(directories));
    }

    // At this stage we have all the directories where messages are stored, each with an associated email.
    // We will now fetch list of files for each directory and sort it.
    ArrayList<File> filelist = new ArrayList<File>(80);
    for (Map.Entry<File, String> e : directories.entrySet()) {
      final File dir = e.getKey();
      LOG.info("Deleting messages for {} from {}", e.getValue(), dir);

      File[] files = dir.listFiles();
      if (files != null) {
        filelist.addAll(Arrays.asList(files));
      }
    }

    // Also clears hasMore, which changes paging even though nothing was deleted.
    if (filelist.isEmpty()) {
      hasMore = false;
      return;
    }

    Collections.sort(filelist, FILE_NAME_COMPARATOR);

    for (File file : filelist) {
      // Plain substring match, so an id that is part of another id deletes that file too.
      if (file.getName().contains(id)) {
        file.delete();
      }
    }
  }

  @Override
  public final void onNotify(KeyValueMap map, String keyName) {
    if (StringUtils.areEqual(keyName, "uid.update.MessagingHandler")) {
      String oldUid = (String) map.get("original-id");
      String newUid = (String) map.get("new-id");

      // Rekeys the entry when a message gets its final id; unknown ids are ignored.
      MessageThread e = messagesById.remove(oldUid);
      if (e != null) {
        messagesById.put(newUid, e);
      }
    } else {
      ContactBunch c = (ContactBunch) map.map.get("contact");
      String jid = (String) map.map.get("contact.jid");
      List<ContactBunch> pending = ContactManager.INSTANCE.getPendingContacts(jid);

      // A contact still pending on this jid receives the message even if the event names another
      // contact.
      if (pending != null) {
        for (ContactBunch pc : pending) {
          if (pc == this.contact) {
            addMessageIfAllowed((Message2) map.map.get("msg"));
            return;
          }
        }
      }

      if (c == null || !c.equals(this.contact)) {
        return;
      }

      addMessageIfAllowed((Message2) map.map.get("msg"));
    }
  }

  public final String getJid() {
    return jid;
  }

  public final void setJid(String jid) {
    this.jid = jid;
  }

  /**
   * Gets a MessageThread containing message identified by id.
   *
   * @param id message id
   * @return a thread containing message.
   */
  private MessageThread getMessageById(String id) {
    return messagesById.get(id);
  }

  private void removeMessageById(String id) {
    MessageThread th = getMessageById(id);
    if (th != null) {
      messages.remove(th);
      messagesById.remove(id);
    }
  }

  public final void removeMessage(String id) {
    MessageThread existingthread = getMessageById(id);
    if (existingthread != null) {
      // Find the message that follows the removed one in descending time order;
      // it is passed on for the later callback.
      List<MessageThread> threads = new ArrayList<MessageThread>(messagesById.values());
      // Newest first, so the entry after the match is the next older message.
      Collections.sort(threads, new MessageRecencyComparator());

      // Look for the id and take the entry after it.
      Message2 successor = null;
      boolean idFound = false;
      for (MessageThread thread : threads) {
        if (idFound) {
          successor = thread.getLastMessage();
          break;
        }

        // Compared by value; a cast also fails if a thread does not hold a
        // ChatMessage.
        if (StringUtils.areEqual(((ChatMessage) thread.getLastMessage()).getMessageId(), id)) {
          idFound = true;
        }
      }

      // Remove from list in memory and mappings.
      messages.remove(existingthread);
      messagesById.remove(id);

      // File deletion runs on the caller's thread before the UI update is posted.
      deleteMessageFiles(id);

      // Update the call history with the removed message and its successor.
      UiThreads.postToUi(new NotifyTask(this, existingthread, successor));
    }
  }
}

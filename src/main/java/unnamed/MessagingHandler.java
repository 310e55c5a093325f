/*
 * Turns messaging events from MessageDispatcher into contact lookups, history entries, analytics,
 * notifications and re-announced events. The constructor subscribes one listener to five event
 * names. The listener reads the "message" and "block" entries and routes each event to the
 * incoming, outgoing, info or error handler, or relays an id update. Each handler finds the
 * AccountSession from the block's connection and opens a bunch holding the message. It then adds
 * contact data and fires a matching MessagingHandler event with that bunch id. Groups missing from
 * ContactManager are fetched asynchronously through SmsSyncManager and registered before later
 * messages need them.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import com.elderix.intandroid.ui.launcher.ChatLauncher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingHandler {
    static final Logger log = LoggerFactory.getLogger(MessagingHandler.class);
    /**
     * Looks up AccountSessions by connection and serves as the Context for notifications,
     * resources and avatar loading.
     */
    final XmppService xmppService;
    public MessagingHandler(XmppService xmppService) {
        this.xmppService = xmppService;
        // Field initializers run before this constructor body, so messageListener is already
        // assigned when it is registered here.
        MessageDispatcher.instance.register(messageListener, "incoming.com.elderix.android.messaging", null);
        MessageDispatcher.instance.register(messageListener, "outgoing.com.elderix.android.messaging", null);
        MessageDispatcher.instance.register(messageListener, "error.com.elderix.android.messaging", null);
        MessageDispatcher.instance.register(messageListener, "id.update.com.elderix.android.messaging", null);
        MessageDispatcher.instance.register(messageListener, "info.com.elderix.android.messaging", null);
    }
    /**
     * Matches the event name exactly; any other name does nothing. The four message events carry
     * the same two entries and are cast as they are read, so a bunch holding another type under
     * "message" or "block" throws ClassCastException.
     */
    private final EventListener2 messageListener = new EventListener2() {

        @Override
        public void onNotify(KeyValueMap bunch, String event) {
            Map<String, Object> map = bunch.map;

            if (event.equals("incoming.com.elderix.android.messaging")) {
                Message2 msg = (Message2) map.get("message");
                GroupManager b = (GroupManager) map.get("block");
                onIncomingMessage(msg, b);
            } else if (event.equals("outgoing.com.elderix.android.messaging")) {
                Message2 msg = (Message2) map.get("message");
                GroupManager b = (GroupManager) map.get("block");
                onOutgoingMessage(msg, b);
            } else if (event.equals("info.com.elderix.android.messaging")) {
                Message2 msg = (Message2) map.get("message");
                GroupManager b = (GroupManager) map.get("block");
                onInfoMessage(msg, b);
            } else if (event.equals("error.com.elderix.android.messaging")) {
                Message2 msg = (Message2) map.get("message");
                GroupManager b = (GroupManager) map.get("block");
                onErrorMessage(msg, b);
            } else if (event.equals("id.update.com.elderix.android.messaging")) {
                // Copies new-id and original-id into a new bunch and announces it asynchronously
                // as uid.update.MessagingHandler; the rest of the incoming bunch is not passed on.
                String bunch2 = MessageDispatcher.instance.createBunchWith("new-id", bunch.get("new-id"), "original-id", bunch.get("original-id"));
                MessageDispatcher.instance.notifyAsync(MessagingHandler.this, "uid.update.MessagingHandler", bunch2);
            }

        }
    };
    /**
     * Acts only on ChatMessage2 instances; for any other type a bunch is created but no event
     * follows. Group messages look up the contact by group id, and other chats by sender through
     * getOrCreateContact. Both then go to processMessage with the same bunch id, either now or
     * from the fetch callback.
     */
    final void onIncomingMessage(Message2 msg_, GroupManager b) {
                // The world is looked up before the type check. For a ChatMessage2, a null result
                // aborts with IllegalArgumentException before any contact lookup.
                AccountSession world = xmppService.findWorldByConnection(b.getConnection());
                // Declared final so the fetch callback below can capture it and hand the same
                // bunch to processMessage later.
                final String bunchId = MessageDispatcher.instance.createBunchWith("msg", msg_);
                if (msg_ instanceof ChatMessage2) {
                    ChatMessage2 message = (ChatMessage2) msg_;
                    String account = message.account;
                    Logger log = MessagingHandler.log;
                    if (world == null) {
                        throw new IllegalArgumentException("World for " + account + " not found");
                    }
                    ContactBunch contact;
                    String remoteId;
                    if (message instanceof GroupChatMessage) {
                        final String gid = ((GroupChatMessage) message).getGroupId();
                        remoteId = gid;
                        contact = ContactManager.INSTANCE.getGroup(gid);
                        // A group unknown to ContactManager defers all processing to the callback.
                        // The callback registers the group and then calls processMessage itself.
                        if (contact == null) {
                            log.info("group id {} not known requesting server", gid);
                            // The SmsSyncManager child of the world's host does the server fetch
                            // and later records the create entry.
                            SmsSyncManager smsSyncManager = world.host.findChild(SmsSyncManager.class);
                            smsSyncManager.fetchGroup(gid, new AsyncCallback() {
                                @Override
                                protected void handle(Object o) {
                                    @SuppressWarnings("unchecked")
                                    Pair<String, List<NumberInfo>> spair = (Pair<String, List<NumberInfo>>) o;
                                    // A null reply or an empty member list drops the message after
                                    // a toast. The group stays unregistered, so the next message
                                    // for it starts a new fetch.
                                    if ((spair == null) || (spair.second.size() == 0)) {
                                        ElderixApplication.showToast("Failed to get group participants for incoming message", 0);
                                        return;
                                    }
                                    final String gName = spair.first;
                                    // unwrap the response
                                    GroupContact c = new GroupContact(gid, gName);
                                    c.replaceMembers(spair.second);
                                    // If the server gives no name, one is built from the member
                                    // list.
                                    String name = StringUtils.isEmpty(gName) ? GroupEvent.buildGroupName(c.getMembers()) : gName;
                                    c.setName(name);
                                    log.info("Adding group to the MegaRoster gid={}", gid);
                                    // The group is registered before processing, so later messages
                                    // for this gid find it through getGroup and skip the fetch.
                                    ContactManager.INSTANCE.setGroup(gid, c);
                                    try {
                                        // Records a create info entry whose time is 10 less than
                                        // the message's server timestamp, so 1000 gives 990 and
                                        // the entry comes just before the message. An IOException
                                        // is only printed, and the message is still processed.
                                        smsSyncManager.createMessage(gid, InfoType.create, "Queried group information",
                                                StringUtils.isEmpty(name) ? c.getDisplayName() : name, ((GroupChatMessage) message).getServerTimestamp() - 10,
                                                UUID.randomUUID().toString(), true);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    processMessage(c, gid, msg_, bunchId, world);
                                }
                            });
                            // processMessage would ignore the still-null contact anyway. Returning
                            // here leaves the callback as the one place this message is handled.
                            return;
                        }
                    } else {
                        // For one-to-one chats the sender id is the remote id, and
                        // getOrCreateContact ties a new contact to world.host.
                        remoteId = message.getFrom();
                        contact = ContactManager.INSTANCE.getOrCreateContact(remoteId, world.host);
                    }
                    processMessage(contact, remoteId, msg_, bunchId, world);
                }
    }

    /**
     * Puts the contact and its id into the bunch. For complete messages it also tracks analytics,
     * links the sender to the account, builds a ChatMessage3 history entry with a timestamp and
     * unread count, and may post a notification. The group and one-to-one branches differ in bunch
     * key, name source and factory arguments. It then plays a sound when allowed, fires
     * incoming.msg.MessagingHandler, and stores the entry if one was built; a null contact skips
     * all of this.
     */
    private void processMessage(ContactBunch contact, String remoteId,
                                Message2 msg_, String bunchId, AccountSession world) {
        // Both casts rely on the caller: onIncomingMessage reaches here only with a ChatMessage2.
        String account = ((ChatMessage2) msg_).account;
        ChatMessage2 msg = (ChatMessage2) msg_;
        if (contact != null) {
            ChatMessage3 msg3 = null;
            if (contact instanceof GroupContact) {
                // Group bunches use the key contact.gid, while one-to-one bunches below use
                // contact.jid.
                MessageDispatcher.instance.addToBunch(bunchId, "contact.gid", remoteId);
                MessageDispatcher.instance.addToBunch(bunchId, "contact", contact);
                // Incomplete messages still get their bunch entries, the event and possibly the
                // sound. They get no history entry, analytics or notification.
                if (msg_.isComplete()) {
                    GroupContact cc = (GroupContact) contact;
                    String fromName = msg.getFrom();
                    TrackingChannel ch = TrackingChannel.parseChannel(fromName);
                    // The tracked account is the FacebookManager id when isFacebookHost accepts
                    // the account, otherwise the account itself. The last flag records whether the
                    // text contains the short link.
                    AnalyticsTracker.instance.trackMessageReceived(
                            ch,
                            ActivityThemer.buildTrackingParams(fromName, ActivityThemer.isFacebookHost(account) ?
                                    FacebookManager.INSTANCE.getFacebookId() : account, false, null, ch, containsShortLink(msg)));
                    // Ties the sender to this account within the group contact.
                    cc.linkAccount(fromName, account);
                    String cname = null;
                    if (msg instanceof GroupChatMessage) {
                        cname = ((GroupChatMessage) msg).getRemoteName();
                    }
                    // Unlike the one-to-one branch, the group's id string is passed so the entry
                    // belongs to the group.
                    msg3 = ChatMessage3.create(fromName, account, cname, cc.getIdString());
                    msg3.applyMessage(msg);
                    if (msg instanceof SmsMessage) {
                        SmsMessage sms = (SmsMessage) msg;
                        // Only a SipElderix AccountInfoImpl passes the sync token along with the last
                        // message time; other logins pass null.
                        if (world.login instanceof AccountInfoImpl) {
                            SmsSyncManager smsSyncManager = world.host.findChild(SmsSyncManager.class);
                            world.login.updateLastSeen(sms.serverTime, smsSyncManager.getConnection().config);
                        } else {
                            world.login.updateLastSeen(sms.serverTime, null);
                        }
                        // The SMS server time replaces the entry's time for initial-sync messages
                        // or when it is already past. A server time ahead of the device clock is
                        // ignored unless the message is initial.
                        if (msg.initial || sms.serverTime < System.currentTimeMillis()) {
                            msg3.setTimestamp(((SmsMessage) msg).serverTime);
                        }
                    }
                    // Each of these three types is cast to ChatMessage. Their server timestamp is
                    // set after the SMS time, so it wins, and only a pending one counts as one
                    // unread.
                    if (msg instanceof ChatMessage || msg instanceof GroupChatMessage || msg instanceof InfoMessage) {
                        ChatMessage chat = (ChatMessage) msg;
                        msg3.setTimestamp(chat.getServerTimestamp());
                        if (chat.isPending()) {
                            msg3.setUnreadCount(1);
                        }
                    } else {
                        // Other types count as unread when received, unless they came from initial
                        // sync.
                        if (msg.isReceived() && !msg.initial) {
                            msg3.setUnreadCount(1);
                        }
                    }
                    String text = msg.getText();
                    if (!StringUtils.isEmpty(text)) {
                        // Posts only for non-empty text, and only when ServiceRefCounter reports
                        // no use and the login allows notifications.
                        if (!ServiceRefCounter.INSTANCE.isInUse() && world.login.isNotificationEnabled()) {
                            showNotification(cc, cname, account, fromName, text);
                        }
                    }
                }
            } else {
                MessageDispatcher.instance.addToBunch(bunchId, "contact.jid", remoteId);
                MessageDispatcher.instance.addToBunch(bunchId, "contact", contact);
                if (msg_.isComplete()) {
                    String fromName = msg.getFrom();
                    TrackingChannel ch = TrackingChannel.parseChannel(fromName);
                    AnalyticsTracker.instance.trackMessageReceived(
                            ch,
                            ActivityThemer.buildTrackingParams(fromName, ActivityThemer.isFacebookHost(account) ?
                                    FacebookManager.INSTANCE.getFacebookId() : account, false, null, ch, containsShortLink(msg)));
                    // Same linking as the group branch, but on the contact itself.
                    contact.linkAccount(fromName, account);
                    String dname = null;
                    if (msg instanceof ChatMessage) {
                        dname = ((ChatMessage) msg).getRemoteName();
                    }
                    // No group id here; the remote name comes only from a ChatMessage.
                    msg3 = ChatMessage3.create(fromName, account, dname);
                    msg3.applyMessage(msg);
                    if (msg instanceof SmsMessage) {
                        SmsMessage sms = (SmsMessage) msg;
                        if (world.login instanceof AccountInfoImpl) {
                            SmsSyncManager smsSyncManager = world.host.findChild(SmsSyncManager.class);
                            world.login.updateLastSeen(sms.serverTime, smsSyncManager.getConnection().config);
                        } else {
                            world.login.updateLastSeen(sms.serverTime, null);
                        }
                        if (msg.initial || sms.serverTime < System.currentTimeMillis()) {
                            msg3.setTimestamp(((SmsMessage) msg).serverTime);
                        }
                    }
                    // In this branch only ChatMessage takes the server timestamp. Other types,
                    // GroupChatMessage and InfoMessage included, fall to the received/initial
                    // unread rule.
                    if (msg instanceof ChatMessage) {
                        ChatMessage chat = (ChatMessage) msg;
                        msg3.setTimestamp(chat.getServerTimestamp());
                        if (chat.isPending()) {
                            msg3.setUnreadCount(1);
                        }
                    } else if (msg.isReceived() && !msg.initial) {
                        msg3.setUnreadCount(1);
                    }
                    String text = msg.getText();
                    if (!StringUtils.isEmpty(text)) {
                        if (!ServiceRefCounter.INSTANCE.isInUse() && world.login.isNotificationEnabled()) {
                            showNotification(contact, dname, account, fromName, text);
                        }
                    }
                }
            }
            // The sound is gated on isReadyToShow rather than isComplete, and also on the login's
            // sound setting.
            if (msg_.isReadyToShow() && world.login.isNotificationSoundEnabled()) {
                CallContext.playNotification(msg_);
            }
            // Fired for every non-null contact, complete or not. The bunch then holds msg, contact
            // and the contact's id.
            MessageDispatcher.instance.notifyAsync(this, "incoming.msg.MessagingHandler", bunchId);
            if (msg3 != null) {
                // msg3 is only built for complete messages, so only they are stored and counted as
                // received.
                CallHistory.INSTANCE.add(msg3);
                AppSettings.instance.incrementReceivedMessages();
            }
        }
    }

    /**
     * Builds the notification at once but posts it only when the avatar loader calls back with a
     * bitmap, which becomes the large icon.
     */
    private void showNotification(ContactBunch contact, String remoteName, String account,
            String fromName, String text) {
        final NotificationBuilder b = new NotificationBuilder(xmppService);

        // the given name is only used for visible contacts
        String cname = contact.visible && remoteName != null ? remoteName : contact.getDisplayName();
        b.setSmallIcon(R.drawable.texts_dark);
        // The same name is used for the title and the ticker.
        b.setContentTitle(cname).setTicker(cname);
        b.setContentText(text);
        b.setColor(xmppService.getResources().getColor(R.color.holo_blue6));
        b.setWhen(System.currentTimeMillis());

        // The big-text style shows the whole message when the notification is expanded, instead of
        // one truncated line.
        b.setStyle(new BigTextStyle().bigText(text));

        // A tap opens ChatLauncher with the contact id, sender and account. CLEAR_TOP reuses an
        // existing instance and removes the activities above it.
        Intent notificationIntent = new Intent(xmppService, ChatLauncher.class);
        notificationIntent.putExtra("ContactID", contact.getIdString());
        notificationIntent.putExtra("FromJid", fromName);
        notificationIntent.putExtra("ActiveUsername", account);
        notificationIntent.putExtra("select.to", 2);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each of these intents matches the last (same component, request code 0; extras are not
        // compared). So FLAG_CANCEL_CURRENT cancels the earlier PendingIntent, and only the newest
        // extras stay usable.
        PendingIntent pi = PendingIntent.getActivity(xmppService, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        b.setContentIntent(pi);
        AvatarImage.loadAvatar(xmppService, contact, AvatarSize.LARGE, new ResultHandler() {
            @Override
            public void accept(Object o) {
                b.setLargeIcon((Bitmap) o);
                NotificationManager notificationManager =
                        (NotificationManager) xmppService.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id means each new message notification replaces the previous one rather
                // than stacking.
                notificationManager.notify(5530974, b.build());
            }
        });
    }
    /**
     * For ChatMessage2 errors, adds the remote contact to the bunch; getContact may give null.
     * Every error fires error.msg.MessagingHandler, and non-SMS messages that are ready to show
     * may play the sound. No history entry is made.
     */
    final void onErrorMessage(Message2 msg, GroupManager b) {
        AccountSession world = xmppService.findWorldByConnection(b.getConnection());
        final String bunchId = MessageDispatcher.instance.createBunchWith("msg", msg);
        if (msg instanceof ChatMessage2) {
            ChatMessage2 message = (ChatMessage2) msg;
            String jid = message.getRemoteId();
            ContactBunch contact = ContactManager.INSTANCE.getContact(jid);
            MessageDispatcher.instance.addToBunch(bunchId, "contact.jid", jid);
            MessageDispatcher.instance.addToBunch(bunchId, "contact", contact);
        }
        MessageDispatcher.instance.notifyAsync(this, "error.msg.MessagingHandler", bunchId);

        if (!(msg instanceof SmsMessage) && msg.isReadyToShow() && world.login.isNotificationSoundEnabled()) {
            CallContext.playNotification(msg);
        }
    }

    /**
     * Handles sent messages: it resolves the contact, fills the bunch, and for complete messages
     * tracks the send, builds a history entry and counts it as sent. Unlike incoming, an unknown
     * group does not pause handling. The fetch runs in the background while this message goes on
     * now with a null contact.
     */
    final void onOutgoingMessage(Message2 msg_, GroupManager b) {

        AccountSession world = xmppService.findWorldByConnection(b.getConnection());
        final String bunchId = MessageDispatcher.instance.createBunchWith("msg", msg_);
        ChatMessage3 msg3 = null;
        if (msg_ instanceof ChatMessage2) {
            ChatMessage2 message = (ChatMessage2) msg_;
            String jid = message.getRemoteId();
            ContactBunch contact;
            if (msg_ instanceof GroupChatMessage) {
                // The lookup uses the remote id, while the fetch below uses getGroupId.
                contact = ContactManager.INSTANCE.getGroup(jid);
                if (contact == null) {
                    final String gid = ((GroupChatMessage) message).getGroupId();
                    SmsSyncManager smsSyncManager = world.host.findChild(SmsSyncManager.class);
                    // The callback only registers the group and records its create entry. This
                    // message is not handled again afterwards.
                    smsSyncManager.fetchGroup(gid, new AsyncCallback() {
                        @Override
                        protected void handle(Object o) {
                            @SuppressWarnings("unchecked")
                            Pair<String, List<NumberInfo>> spair = (Pair<String, List<NumberInfo>>) o;
                            if ((spair == null) || (spair.second.size() == 0)) {
                                ElderixApplication.showToast("Failed to get group participants for outgoing message", 0);
                                return;
                            }
                            final String gName = spair.first;
                            // unwrap the response
                            GroupContact c = new GroupContact(gid, gName);
                            c.replaceMembers(spair.second);
                            String name = StringUtils.isEmpty(gName) ? GroupEvent.buildGroupName(c.getMembers()) : gName;
                            c.setName(name);
                            log.info("Adding group to the MegaRoster gid={}", gid);
                            ContactManager.INSTANCE.setGroup(gid, c);
                            try {
                                smsSyncManager.createMessage(gid, InfoType.create, "Queried group information", StringUtils.isEmpty(name) ? c.getDisplayName() : name, ((GroupChatMessage) message).getServerTimestamp() - 10,
                                        UUID.randomUUID().toString(), true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });                    }
            } else {
                contact = ContactManager.INSTANCE.getContact(jid);
            }
            // Groups also use the key contact.jid here, unlike processMessage, and contact may be
            // null.
            MessageDispatcher.instance.addToBunch(bunchId, "contact.jid", jid);
            MessageDispatcher.instance.addToBunch(bunchId, "contact", contact);
            if (msg_.isComplete()) {
                TrackingChannel ch = TrackingChannel.parseChannel(message.getRemoteId());
                String username = null;
                // The tracking username is the FacebookManager id when isFacebookHost accepts the
                // recipient, otherwise the login's username. If that is empty, the SMS account or
                // the sender id is used.
                if (ActivityThemer.isFacebookHost(message.getRemoteId())) {
                    username = FacebookManager.INSTANCE.getFacebookId();
                } else {
                    if (world != null && world.login != null) {
                        username = world.login.getUsername();
                    }
                }
                if (StringUtils.isEmpty(username)) {
                    if (msg_ instanceof SmsMessage) {
                        username = ((SmsMessage) msg_).account;
                    } else {
                        username = ((ChatMessage2) msg_).getFrom();
                    }
                }
                AnalyticsTracker.instance.trackMessageSent(
                        ch,
                        ActivityThemer.buildTrackingParams(username, message.getRemoteId(), true,
                                AnalyticsTracker.getCurrentScreen(), ch, msg_.getAttachment() != null));
                // The history account is the normalized login username, replaced by the message's
                // own account for SMS.
                String account = ActivityThemer.normalizeAccount(world.login.getUsername());
                if (msg_ instanceof SmsMessage) {
                    account = ((SmsMessage) msg_).account;
                }
                String cname, dname;
                if (msg_ instanceof ChatMessage || msg_ instanceof GroupChatMessage) {
                    String accountName = ((ChatMessage) msg_).account;
                    cname = null;
                    // A display name is attached only for a hidden contact or any group; with a
                    // null contact, cname stays null.
                    if ((contact != null && !contact.visible) || (contact instanceof GroupContact)) {
                        cname = contact.getDisplayName();
                    }
                    if (msg_ instanceof GroupChatMessage) {
                        // The remote name is the part before '@', so "team@host" gives "team". An
                        // id with no '@', or one that starts with '@', is used whole.
                        int dom = jid.indexOf('@');
                        dname = dom > 0 ? jid.substring(0, dom) : jid;
                        // Group and one-to-one chat sends are both recorded as SmsMessage2 under
                        // the message's own account.
                        msg3 = new SmsMessage2(jid, accountName, cname, dname);
                    } else {
                        msg3 = new SmsMessage2(message.getRemoteId(), accountName, cname);
                    }
                } else {
                    // For other message types, ids that look like email addresses are recorded
                    // under the address, with its local part as the remote name (a group entry
                    // would name no group, and its row could not be opened).
                    if (MessageUtils.isEmailAddress(jid)) {
                        cname = null;
                        int dom = jid.indexOf('@');
                        dname = dom > 0 ? jid.substring(0, dom) : jid;
                        msg3 = ChatMessage3.create(jid, account, dname);
                    } else {
                        cname = null;
                        msg3 = ChatMessage3.create(message.getRemoteId(), account, cname);
                    }
                }

                if (msg3 != null) {
                    msg3.applyMessage(message);
                    if (msg_ instanceof SmsMessage) {
                        SmsMessage sms = (SmsMessage) msg_;
                        // The same timestamp rule as incoming: the SMS server time is used when
                        // initial or already past. ChatMessage types then overwrite it with their
                        // server timestamp.
                        if (sms.initial || sms.serverTime < System.currentTimeMillis()) {
                            msg3.setTimestamp(sms.serverTime);
                        }
                    }
                    if (msg_ instanceof ChatMessage || msg_ instanceof GroupChatMessage) {
                        ChatMessage chat = (ChatMessage) msg_;
                        msg3.setTimestamp(chat.getServerTimestamp());
                    }
                }
            }
        }
        // Fired for every outgoing message. A non-ChatMessage2 bunch holds only msg.
        MessageDispatcher.instance.notifyAsync(this, "outgoing.msg.MessagingHandler", bunchId);
        if (msg3 != null) {
            // Only complete ChatMessage2 sends reach here with an entry, so only they are stored
            // and counted.
            CallHistory.INSTANCE.add(msg3);
            AppSettings.instance.incrementSentMessages();
        }
        // SMS sends never play the sound here.
        if (!(msg_ instanceof SmsMessage) && msg_.isReadyToShow() && world.login.isNotificationSoundEnabled()) {
            CallContext.playNotification(msg_);
        }
    }
    /**
     * Turns group info messages into GroupEvent history entries. Only InfoMessage is handled;
     * other ChatMessage2 types are logged and dropped with no event. For complete messages the
     * info type picks the GroupEvent factory, and some cases also update CallHistory at once. The
     * result is stamped with the server time, the info event fires, and the entry is stored.
     */
    final void onInfoMessage(Message2 msg, GroupManager b) {
        AccountSession world = xmppService.findWorldByConnection(b.getConnection());
        final String bunchId = MessageDispatcher.instance.createBunchWith("msg", msg);
        ChatMessage3 msg2 = null;
        if (msg instanceof ChatMessage2) {
            ChatMessage2 message = (ChatMessage2) msg;
            String from = message.getRemoteId();
            if (!(msg instanceof InfoMessage)) {
                log.error("info message is not a group message");
                return;
            }
            String groupId = ((InfoMessage) msg).getGroupId();
            // The group is found by the message's group id and may be null if not yet known.
            ContactBunch contact = ContactManager.INSTANCE.getGroup(groupId);
            MessageDispatcher.instance.addToBunch(bunchId, "contact.jid", groupId);
            MessageDispatcher.instance.addToBunch(bunchId, "contact", contact);
            if (msg.isComplete()) {
                String username = null;
                if (world == null || world.login == null) {
                }else {
                    username = world.login.getUsername();
                }
                if (StringUtils.isEmpty(username)) {
                    if (msg instanceof SmsMessage) {
                        username = ((SmsMessage) msg).account;
                    } else {
                        username = ((ChatMessage2) msg).getFrom();
                    }
                }
                InfoMessage chatMessage = (InfoMessage) msg;
                // The source name falls back to the group's display name when empty.
                String adminName = chatMessage.getSourceName();
                if (StringUtils.isEmpty(adminName) && contact != null) {
                    adminName = contact.getDisplayName();
                }
                // The cast throws if the group id maps to a contact that is not a GroupContact. If
                // the group is unknown, the member list is empty.
                List<NumberInfo> members = contact != null ? ((GroupContact) contact).getMembers() : new ArrayList<NumberInfo>();
                // Each case builds its event under the normalized login username.
                switch (chatMessage.getInfoType()) {
                    case create:
                        msg2 = GroupEvent.createGroup(ActivityThemer.normalizeAccount(world.login.getUsername()),
                                members, groupId, adminName);
                        break;
                    case add_participants:
                        msg2 = GroupEvent.addMembers(ActivityThemer.normalizeAccount(world.login.getUsername()), members, groupId);
                        break;
                    case delete_participant:
                        msg2 = GroupEvent.removeMembers(ActivityThemer.normalizeAccount(world.login.getUsername()), members, groupId);
                        break;
                    case update_name:
                        // The new name comes from getSourceName. syncGroupState applies it before
                        // the entry is stamped and added below.
                        msg2 = GroupEvent.changeName(ActivityThemer.normalizeAccount(world.login.getUsername()),
                                ((InfoMessage) msg).getSourceName(), groupId);
                        CallHistory.INSTANCE.syncGroupState(msg2);
                        break;
                    case update_group_admin:
                        // The new admin is wrapped as a NumberInfo marked local.
                        NumberInfo ni = new NumberInfo(((InfoMessage) msg).getAdminName());
                        ni.isLocal = true;
                        msg2 = GroupEvent.changeAdmin(ActivityThemer.normalizeAccount(world.login.getUsername()),
                                ni, groupId);
                        break;
                    case update_avatar:
                        msg2 = GroupEvent.changeAvatar(ActivityThemer.normalizeAccount(world.login.getUsername()),
                                ((InfoMessage) msg).getAvatarUrl(), groupId);
                        break;
                    case update_group_member_join_state:
                        InfoMessage info = (InfoMessage) msg;
                        // Builds the member NumberInfo from the message's location getters, with
                        // -1 and NumberType.tktn as fixed arguments. updateStatus applies it to
                        // history right away.
                        NumberInfo ni2 = new NumberInfo(info.getLocationLabel(),
                                -1, info.getLocationAddress(), NumberType.tktn, info.getLocationUrl(), info.getLocationSummary());
                        msg2 = GroupEvent.changeMember(ActivityThemer.normalizeAccount(world.login.getUsername()), ni2, groupId);
                        CallHistory.INSTANCE.updateStatus(msg2, ni2);
                        break;
                    default:
                        // Unrecognized types log and return, so neither the info event nor a
                        // history entry follows.
                        log.error("info message  type {} not recognized", chatMessage.getInfoType());
                        return;
                }
                if (msg2 != null) {
                    msg2.applyMessage(message);
                    // The server timestamp is set after applyMessage, so it is the time the entry
                    // keeps.
                    msg2.setTimestamp(((ChatMessage) msg).getServerTimestamp());
                }
                if (((InfoMessage) msg).isComplete()) {
                    // notification is needed
                    MessageDispatcher.instance.notifyAsync(this, "info.msg.MessagingHandler", bunchId);
                }
            }
        }
        // Only complete messages of a recognized type build an entry to store.
        if (msg2 != null) {
            CallHistory.INSTANCE.add(msg2);
        }
    }

    /**
     * True when the text contains the fixed short-link prefix anywhere; a null message or text
     * gives false. Used only for the incoming analytics parameters.
     */
    private static boolean containsShortLink(ChatMessage2 message) {
        return (message != null && message.getText() != null &&
                message.getText().indexOf("http://m.shortlink.example/") >= 0);
    }
}

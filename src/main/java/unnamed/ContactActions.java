/*
 * Drives the user actions on one contact: opening a chat, placing a call, sending invites by email
 * or SMS, and creating or extending SMS groups. Chat and call requests pass through startAction,
 * which picks a contact point directly or from a list dialog, and then reach openChatVia or
 * placeCall. Both wait until the XMPP service exists and share a static 1200 ms throttle, and
 * calls go through selectAccount to settle on a ConnectionHolder. Many steps finish in dialog or
 * async callbacks, so results come back through handlers posted to the UI thread. Static fields
 * carry state, such as recent contacts and the SMS invite callback, into activities started from
 * here.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.EditInviteMessageActivity;
import com.elderix.intandroid.ui.WebViewActivity;
import com.elderix.intandroid.ui.contactlist.ContactListActivity;
import com.elderix.intandroid.ui.login.GoogleAccountSelector;
import com.elderix.intandroid.ui.messaging.EditJoinGroupInviteMessageActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.LoggerFactory;
import org.slf4j.Logger;

public class ContactActions {
    static final Logger log  = LoggerFactory.getLogger(ContactActions.class);

    /**
     * Filled by openContactList with at most four top-scored contacts, just before
     * ContactListActivity starts; because it is static, each call replaces the previous list for
     * every instance.
     */
    public static List<ContactBunch> recentContacts = null;
    /**
     * The contact of the instance that last opened the contact list; it is null when that instance
     * came from inviteSmsFrom.
     */
    public static ContactBunch lastContact = null;

    /**
     * Set by sendInviteSms and read by sendSmsMessage to report onSent or onFailed; because it is
     * static, only the most recent invite's callback survives across instances.
     */
    public static InviteCallback inviteCallback = null;

    /**
     * Rebuilt on each openContactList call from the invite type; its hasContacts decides which
     * contacts are summarized from call history.
     */
    InviteOption contactFilter = null;
    /**
     * Targets for sendSmsMessage, which iterates over them, so the list must be set before that
     * method runs.
     */
    public List<String> recipients = null;
    public String senderName = "";
    /**
     * Passed to openMessaging; only openChatWith sets it to true, and every other chat entry point
     * clears it first.
     */
    boolean openDirect = false;

    /**
     * Shared by every instance and by both the chat and call paths, so a chat within 1200 ms of a
     * call, or the reverse, is dropped. Example: with the last action at 10000 ms elapsed, a
     * request at 11000 is rejected because 11000 < 11200.
     */
    private static long lastActionTime;
    /**
     * Handler stored by startCall and cleared by deliverCallback, so it fires at most once per
     * stored value.
     */
    private ResultHandler<String> callback;
    /**
     * Preferred account for calls, set by setAccount; when it is null, placeCall lets
     * selectAccount find or ask for one.
     */
    private ConnectionHolder account;

    /**
     * Label passed to the messaging screen; the linked-call branch of placeCall fills it only
     * while it is still null.
     */
    String label;
    public String chatTarget;
    /**
     * When true, startAction skips the contact point lookup and passes a null point, so the
     * contact's current active point is used.
     */
    private boolean skipPicker;
    /**
     * Set by enableLinkedAlternative and cleared whenever startAction shows its picker; while
     * true, phone points get a DidCache lookup that may offer a GUID alternative.
     */
    boolean linkedAlternative;

    final ContactBunch contact;
    final Context context;

    public ContactActions(Context context, ContactBunch contact) {
        this.contact = contact;
        this.context = context;
    }

    public final void setSkipPicker(boolean skipPicker) {
        this.skipPicker = skipPicker;
    }

    /**
     * Passes a null target and clears openDirect, so the messaging screen opens without a specific
     * chat target.
     */
    public final void openChat() {
        ElderixTabsMain.getInstance();
        ConnectivityBanner.alertShown();
        openDirect = false;
        openChatFor(null);
    }

    /**
     * Unlike openChatFor, this sets openDirect, so openMessaging receives contactId with the
     * direct flag.
     */
    public final void openChatWith(String contactId) {
        chatTarget = contactId;
        ElderixTabsMain.getInstance();
        ConnectivityBanner.alertShown();
        openDirect = true;
        startAction(ContactAction.Chat);
    }

    public final void openChatFor(String contactId) {
        openDirect = false;
        this.chatTarget = contactId;
        startAction(ContactAction.Chat);
    }

    /**
     * Routes a chat or call to one contact point. A single candidate goes straight through; any
     * other count shows a list dialog whose choice continues on the same path. Actions other than
     * Chat and Call fall through the switches and do nothing.
     */
    private void startAction(final ContactAction action) {
        if (skipPicker) switch (action) {
            case Chat:
                openChatVia(null);
                return;
            case Call:
                placeCall(null);
                return;
        }
        List<ContactPoint> list = contact.getContactPoints(action);
        // Only exactly one point skips the dialog; zero points and several points both reach the
        // list dialog branch.
        if (list.size() == 1) {
            switch (action) {
                case Chat:
                    openChatVia(list.get(0));
                    break;
                case Call:
                    placeCall(list.get(0));
                    break;
            }
        } else {
            // Cleared before the picker is shown, so a point chosen here never triggers the linked
            // lookup in openChatWindow or placeCall unless enableLinkedAlternative runs again.
            linkedAlternative = false;
            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            switch (action) {
                case Chat:
                    builder.setTitle(R.string.chat_via);
                    break;
                case Call:
                    builder.setTitle(R.string.call_via);
                    break;
            }
            DialogBuilders.showListDialog(
                    builder,
                    context,
                    list,
                    new ResultHandler<ContactPoint>() {
                        public void accept(ContactPoint point) {
                            switch (action) {
                                case Chat:
                                    openChatVia(point);
                                    break;
                                case Call:
                                    placeCall(point);
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Opens a chat on point, or on the active point when point is null. Phone and GUID points need
     * a connectable account. Without one, the method falls back to a GTalkSMS point with the same
     * number, then to an invite offer for valid US numbers, and finally to an explanatory dialog.
     */
    private void openChatVia(final ContactPoint point) {
        long t = SystemClock.elapsedRealtime();
        // The throttle is checked before the service, but lastActionTime is stamped only after the
        // service is ready, so a deferred retry is not blocked by its own first attempt.
        if (t < lastActionTime + 1200) {
            log.info("Throttling rapid actions, last action was made {} ms ago", t
                    - lastActionTime);
            return;
        } else if (contact == null || contact.getActiveContactPoint() == null) {
            log.warn("can't continue open chat with null contact or active cp", contact);
            return;
        }

        XmppService service = ElderixApplication.getXmppService();
        if (service == null) {
            log.warn("XMPP service is not ready yet, wait until it becomes ready.");

            // With no service yet, the same point is retried when the UNIVERSE_BOUND event fires,
            // and nothing is shown in the meantime.
            MessageDispatcher.instance.register(
                    new EventListener2() {
                        @Override
                        public void onNotify(KeyValueMap bag, String property) {
                            openChatVia(point);
                        }
                    }, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
            return;
        }
        lastActionTime = t;

        service.refreshConnection();

        // A picked point becomes the contact's active point before the switch, and the rest of the
        // method reads it back through getActiveContactPoint.
        if (point != null) {
            contact.setActiveContactPoint(point);
        }
        final ContactPoint active = contact.getActiveContactPoint();
        // Only Phone and GUID points need the account checks below; every other type goes straight
        // to openChatWindow.
        switch (active.getType()) {
            case Phone:
            case GUID:
                InviteAction action = InviteAction.SMS;
                List<AccountSession> list = service.getWorldsWithAccounts();

                // With no account at all, the user is sent to pick a Google account, with a
                // purpose such as "text " plus the display name shown in the toast.
                if (list.isEmpty()) {
                    String purpose =
                            contact != null ? ("text " + contact.getDisplayName()) : null;
                    promptGoogleAccount(purpose);
                    return;
                }
                // filterConnectable narrows the accounts; an empty result means none of them can
                // carry this chat.
                List<AccountSession> suitable = XmppService.filterConnectable(list);

                if (suitable.isEmpty()) {
                    // Same contact reachable through a GTalk SMS point with the same number
                 List<ContactPoint> list1 =
                            ContactManager.INSTANCE.getContactFor(active.getPhoneNumber())
                                    .getContactPoints(ContactAction.GTalkSMS);
                    // The GTalkSMS point is used only when its normalized value parses to a number
                    // equal to the active point's number; it then becomes the active point.
                    if (list1 != null
                            && list1.size() > 0
                            && PhoneNumber2.fromRaw(list1.get(0).getNormalizedValue()).equals(
                            active.getPhoneNumber())){
                        contact.setActiveContactPoint(list1.get(0));
                        openChatWindow(list1.get(0));
                        return;
                    }

                    // A valid number in the US can be invited instead
                    else if(active.getPhoneNumber().isValid() &&
                            AppSettings.instance.isCountryUs()) {
                        // The context is cast to Activity here, so this branch needs an Activity
                        // context. Choosing the invite item runs inviteVia on this same contact.
                        OptionsDialog dialog = new OptionsDialog((Activity) context);
                        dialog.title = "Activation Required";
                        dialog.message =
                                "To text "
                                        + contact.getFirstName()
                                        + " you need to either activate Google Voice account or invite "
                                        + contact.getFirstName() + " to Elderix.\n\n"
                                        + "You will be able to proceed with SMS after invitation.";
                        dialog.addItem("Invite to Elderix", new OptionCallback() {
                            @Override
                            public void onSelected() {
                                inviteVia();
                            }
                        });
                        dialog.addItem("View Setup HowTo", new OptionCallback() {
                            @Override
                            public void onSelected() {
                                Intent i = new Intent(context, WebViewActivity.class);
                                // The how-to page address comes from ServerConfig and is opened in
                                // WebViewActivity through the "url" extra.
                                i.putExtra("url", ServerConfig.INSTANCE.getHowtoUrl());
                                context.startActivity(i);
                            }
                        });
                        dialog.addItem("Cancel", null);

                        dialog.show();
                        return;
                    }
                    else{
                        // Neither fallback applies, so a plain dialog explains the situation and
                        // the chat does not open.
                        AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
                        builder.setTitle("SMS not configured");
                        builder.setMessage("SMS access is not configured.\nPlease check \"Help\" \"How To\" to enable it.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                        return;
                    }

                }
                // Reached only when a suitable account exists; control continues to openChatWindow
                // with the active point.
                break;
        }
        openChatWindow(active);
    }

    /**
     * Opens the messaging screen on the UI thread. When a linked alternative is enabled, it first
     * runs a DidCache lookup that lets the user swap a phone point for a linked GUID point.
     */
    private void openChatWindow(final ContactPoint point) {
        // The runnable reads label, chatTarget and openDirect when it runs, not when it is built,
        // so values set before it executes are the ones used.
        final Runnable openRunnable = new Runnable() {
            @Override
            public void run() {
                String label = ContactActions.this.label;
                ElderixTabsMain tab = ElderixTabsMain.getInstance();
                if (tab != null) {
                    tab.openMessaging(contact, label, chatTarget, openDirect);
                }
            }
        };
        // Only phone points with linkedAlternative set get the lookup; all other cases post
        // openRunnable immediately.
        if (linkedAlternative && point.getType() == ContactPointType.Phone) {
            DidCache.INSTANCE.lookupAsync(point.getPhoneNumber(), new ResultHandler<Pair<DidStatus, String>>() {
                @Override
                public void accept(Pair<DidStatus, String> pair) {
                    // A null pair, any status other than LINKED, or LINKED with a null jid all
                    // open the chat with the point unchanged.
                    if (pair != null) switch (pair.first) {
                        case LINKED:
                            String jid = pair.second;
                            if (jid == null) {
                                UiThreads.postToUi(openRunnable);
                            } else {
                                final ContactPoint linked =
                                        new ContactPoint(
                                                point.getContact(), new GuidAddress(jid),
                                                ContactPointType.GUID);

                                // The linked GUID point is listed first and the original second;
                                // the choice is matched by identity, so only these two objects
                                // cause an action.
                                List<ContactPoint> list = new ArrayList<ContactPoint>(2);

                                list.add(linked);
                                list.add(point);

                                AlertDialog.Builder builder =
                                        DialogBuilders.createDialogBuilder(context);
                                builder.setTitle(R.string.chat_via);
                                DialogBuilders.showListDialog(
                                        builder,
                                        context,
                                        list,
                                        new ResultHandler<ContactPoint>() {
                                            public void accept(ContactPoint obj) {
                                                ContactPoint chosen = obj;
                                                if (chosen == point) {
                                                    UiThreads.postToUi(openRunnable);
                                                } else if (chosen == linked) {
                                                    // Picking the linked point makes it the active point
                                                    // before the chat opens, so messaging uses the GUID
                                                    // address.
                                                    contact.setActiveContactPoint(linked);
                                                    UiThreads.postToUi(openRunnable);
                                                }
                                            }
                                        });
                            }
                            break;
                        default:
                            UiThreads.postToUi(openRunnable);
                            break;
                    }
                    else UiThreads.postToUi(openRunnable);
                }
            });
        } else {
            UiThreads.postToUi(openRunnable);
        }
    }

    /**
     * A group id extra takes precedence over a contact id; with neither extra present, the result
     * is null.
     */
    public static ContactBunch contactFromIntent(Intent intent) {
        ContactBunch result = null;

        String gid = intent.getStringExtra("ContactGID");
        if (gid != null) {
            result = ContactManager.INSTANCE.getGroup(gid);
        } else {
            String cid = intent.getStringExtra("ContactID");
            result = cid == null ? null : ContactManager.INSTANCE.findContactById(cid);
        }
        return result;
    }

    public static String fromJidOf(Intent intent) {
        return intent.getStringExtra("FromJid");
    }

    public static String activeUsernameOf(Intent intent) {
        return intent.getStringExtra("ActiveUsername");
    }

    /**
     * Goes through the call flow, startCall with no handler, rather than through the invite
     * methods.
     */
    public final void openInviteList() {
        ElderixTabsMain.getInstance();
        ConnectivityBanner.alertShown();
        startCall(null);
    }

    /**
     * Stores handler for deliverCallback, then either starts Call routing or first shows a
     * one-time microphone notice.
     */
    public final void startCall(ResultHandler<String> handler) {
        this.callback = handler;

        // The notice is needed only when AppFlags.isAmazon is set, the device model is exactly
        // KFSOWI, and the notice has not been shown before.
        boolean mcfnWarningRequired =
                AppFlags.isAmazon
                        && !AppSettings.instance.isMcfnWarningShown()
                        && StringUtils.areEqual(Build.MODEL, "KFSOWI");

        if (mcfnWarningRequired) {
            // The notice is marked as shown before it appears, so dismissing it still suppresses
            // it next time; only the OK button continues to the call.
            AppSettings.instance.markMcfnWarningShown();

            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            builder.setTitle("Microphone");
            builder.setMessage("Please note that your device does not have a built-in microphone. Make sure to use a headset for the remote party to hear you.");
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContactActions.this.startAction(ContactAction.Call);
                        }
                    });

            builder.show();
        } else {
            startAction(ContactAction.Call);
        }
    }

    /**
     * Clears callback before posting, so each stored handler is called at most once. In this class
     * only placeCall calls this, passing null when another call is active.
     */
    final void deliverCallback(final String value) {
        final ResultHandler<String> pending = this.callback;
        this.callback = null;
        if (pending != null) {
            UiThreads.postToUi(new Runnable() {
                public void run() {
                    pending.accept(value);
                }
            });
        }
    }

    /**
     * Places a call on point, or on the active point when point is null. Numbered points go
     * through selectAccount and are dialed by a CallRunnerHandler. Facebook or Jid points without
     * a number are dialed by their presence JID, unless isNewTktnAccount turns the action into an
     * invite.
     */
    private void placeCall(final ContactPoint point) {
        XmppService service = ElderixApplication.getXmppService();
        if (service == null) {
            log.warn("XMPP service is not ready yet.");

            // Deferred until UNIVERSE_BOUND fires, as in openChatVia, retrying with the same
            // point.
            MessageDispatcher.instance.register(
                    new EventListener2() {
                        @Override
                        public void onNotify(KeyValueMap bag, String property) {
                            placeCall(point);
                        }
                    }, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
            return;
        } else {
            service.refreshConnection();
        }

        // Only one call at a time. With any active call, a toast is shown and the stored handler
        // gets null; this happens before the throttle, so it never stamps lastActionTime.
        if (service.getCalls().length != 0) {
            ElderixApplication.showToastResource(R.string.single_call_only,
                    Toast.LENGTH_LONG);
            deliverCallback(null);
            return;
        }
        // A throttled attempt keeps the earlier stamp and returns without calling the stored
        // handler.
        long t = SystemClock.elapsedRealtime();
        if (t < lastActionTime + 1200) {
            log.info("Throttling rapid calls, last call was made {} ms ago", t
                    - lastActionTime);
            return;
        }
        lastActionTime = t;

        final ContactPoint active = point == null ? contact.getActiveContactPoint() : point;
        if (active == null) {
            log.info("Call cannot be placed. Contact point is null");

            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            builder.setMessage("Call can not be placed.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        } else if (active.hasValidPhone() && "911".equals(active.getPhoneNumber().getRawNumber())) {
            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            builder.setMessage("911 EMERGENCY SERVICE IS NOT AVAILABLE THROUGH ELDERIX. Please use a phone service or device that supports 911 calling.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        }
        final Contact entry = active.getContact();
        // A new runner is created for each call attempt, with this instance as its owner.
        CallRunnerHandler runner = new CallRunnerHandler(this);

        // True only for Facebook and Jid points; GUID-type points are handled as numbers below.
        boolean isGuid =
                active.getType() == ContactPointType.Facebook
                        || active.getType() == ContactPointType.Jid;

        // Any point whose normalized value is a phone address yields a number, so a Jid point that
        // carries a phone address still takes the numeric path.
        PhoneNumber phone =
                MessageUtils.isPhoneAddress(active.getNormalizedValue()) ? new PhoneNumber2(
                        MessageUtils.extractNumber(active.getNormalizedValue()), (String) null) : null;

        if (!isGuid || phone != null) {
            // Without a number from the address, only Phone and GUID points supply one; any other
            // type that reaches here, such as Email, returns silently.
            if (phone == null) {
                phone =
                        active.getType() == ContactPointType.Phone
                                || active.getType() == ContactPointType.GUID ? active.getPhoneNumber()
                                : null;
            }
            if (phone == null) {
                return;
            }
            final PhoneNumber target = phone;
            // The purpose text, for example "call " plus the display name, reaches
            // promptGoogleAccount when no account exists.
            String purpose = contact != null ? ("call " + contact.getDisplayName()) : null;
            // A host set through setAccount is used as given; when none is set, selectAccount
            // picks one or asks the user.
            selectAccount(InviteAction.CALL, account, purpose, new InviteActionHandler() {

                @Override
                public void onAction(final InviteAction kind, ConnectionHolder host) {
                    // A host whose stream has bound no session JID cannot carry a call, so it
                    // returns with no feedback and no callback.
                    if (host == null || host.getConnection() == null
                            || host.getConnection().getBoundJid() == null) {
                        return;
                    }
                    service.findWorldByEntity(host);
                    // The handler may be null; in that case dial only logs an error.
                    final CallSessionHandler handler = host.getService(CallSessionHandler.class);

                    String calee;
                    // Elderix hosts get E.164 numbers; other hosts get the number from
                    // toDialString.
                    if (ActivityThemer.isSipService(host.getConnection())) {
                        // With a linked alternative on such a host, the dial happens inside the
                        // DidCache callback or the picker, so the method returns before the shared
                        // runner.dial below.
                        if (!linkedAlternative) {
                            calee = NameFormatter.toE164(target.getRawNumber());
                        } else {
                            DidCache.INSTANCE.lookupAsync(target,
                                new ResultHandler<Pair<DidStatus,String>>() {
                                    public void accept(Pair<DidStatus,String> pair) {
                                        // Anything other than LINKED with a jid dials the E.164
                                        // form of the number directly.
                                        if (pair != null
                                                && pair.second != null
                                                && pair.first == DidStatus.LINKED) {
                                            final String jid = pair.second;
                                            final ContactPoint linked =
                                                new ContactPoint(
                                                    active.getContact(),
                                                    new GuidAddress(jid),
                                                    ContactPointType.GUID);

                                            List<ContactPoint> list =
                                                    new ArrayList<ContactPoint>(2);

                                            list.add(linked);
                                            list.add(active);

                                            AlertDialog.Builder builder =
                                                    DialogBuilders.createDialogBuilder(context);
                                            builder.setTitle(R.string.call_via);
                                            DialogBuilders.showListDialog(
                                                    builder,
                                                    context,
                                                    list,
                                                    new ResultHandler<ContactPoint>() {
                                                        public void accept(ContactPoint obj) {
                                                            ContactPoint chosen = obj;
                                                            // Matching is by identity; dialing the original
                                                            // point leaves the active point unchanged.
                                                            if (chosen == active) {

                                                                runner.dial(
                                                                        handler,
                                                                        NameFormatter.toE164(target
                                                                                .getRawNumber()));
                                                            } else if (chosen == linked) {
                                                                // The linked choice sets a label from the display
                                                                // name only when none exists and the contact has no
                                                                // ContactRequest child; the jid itself goes through
                                                                // toE164.
                                                                if (label == null && contact.findChild(ContactRequest.class) == null) {
                                                                    label = "Elderix on " + contact.getDisplayName();
                                                                }
                                                                contact.setActiveContactPoint(linked);
                                                                runner.dial(
                                                                        handler,
                                                                        NameFormatter.toE164(jid));
                                                            }
                                                        }
                                                    });
                                        } else {
                                            runner.dial(
                                                    handler,
                                                    NameFormatter.toE164(target.getRawNumber()));
                                        }
                                    }
                                });
                            return;
                        }
                    } else {
                        // The non-SIP branch uses NameFormatter.normalize on the raw number.
                        calee = NameFormatter.normalize(target.getRawNumber());
                    }

                    runner.dial(handler, calee);
                }
            });
            return;
        }

        // Here the point is Facebook or Jid and holds no number. New Elderix accounts cannot
        // call it, so an invite is offered instead.
        if (AppSettings.instance.isNewTktnAccount()) {
            String message = "Cannot place a call to a GTalk contact.\n"
                    + "Please consider inviting this person to Elderix";
            RecentDetailsFragment.showInviteDialog(active.getNormalizedValue(), message, context);
            return;
        }

        // The presence of the point's contact supplies the call handler. The callee is the
        // normalized value, or the best resource's jid when the entry is a ContactRequest that has
        // a resource.
        CallSessionHandler handler = entry.presence.getService(CallSessionHandler.class);
        String remoteName = active.getNormalizedValue();
        if (entry instanceof ContactRequest) {
            Presence details = ((ContactRequest) entry).getBestResource();
            if (details != null) {
                remoteName = details.jid;
            }
        }

        runner.dial(handler, remoteName);
    }

    /**
     * Invites through the contact's Invite points. Having none, or an empty list, sends an email
     * with one empty address; one point is used directly; several points show a chooser.
     */
    public final void inviteVia() {
        List<ContactPoint> list = contact.getContactPoints(ContactAction.Invite);

       if (list != null && list.size() == 0) {
            list = null; // not invitable
        }

       if (list == null) {
            inviteContact(null);
        } else if (list.size() == 1) {
            inviteContact(list.get(0));
        } else {
            final List<ContactPoint> options = list;

            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            builder.setTitle("Invite via...");
            // items and options share indexes, so the clicked index picks the matching point;
            // Phone points are labelled "Text:" and Jid or Email points "Email:".
            CharSequence[] items = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ContactPoint point = list.get(i);
                switch (point.getType()) {
                    case Phone:
                        items[i] = "Text: " + point.getPhoneNumber().getRawNumber();
                        break;
                    case Jid:
                    case Email:
                        items[i] = "Email: " + point.getEmail();
                        break;
                }
            }
            builder.setItems(
                    items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ContactPoint point = options.get(i);
                            inviteContact(point);
                            dialogInterface.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Ascending order: lower scores sort first. openContactList sorts in reverse and keeps the
     * first four, so the most active contacts come out.
     */
    private Comparator<ContactUnreadSummary> scoreOrder = new Comparator<ContactUnreadSummary>() {
        @Override
        public int compare(ContactUnreadSummary left,
                           ContactUnreadSummary right) {
            int score1 = scoreOf(left);
            int score2 = scoreOf(right);
            if (score1 > score2) {
                return 1;
            }
            return score1 < score2 ? -1 : 0;
        }
    };

    private Comparator<ContactUnreadSummary> simpleOrder = new Comparator<ContactUnreadSummary>() {
        @Override
        public int compare(ContactUnreadSummary left,
                           ContactUnreadSummary right) {
            int score1 = simpleScoreOf(left);
            int score2 = simpleScoreOf(right);
            if (score1 > score2) {
                return 1;
            }
            return score1 < score2 ? -1 : 0;
        }
    };

    /**
     * Takes the maximum label weight among SMS numbers (iPhone 60, Android 30, Mobile 25, Custom
     * 10, Home 5, any other 0) and adds the activity score. Example: a Mobile and a Home number
     * with 2 sent, 1 outgoing and 4 received gives 25 + 6 + 5 + 4 = 40.
     */
    static int scoreOf(ContactUnreadSummary summary) {
        int score = 0;
        // A missing contact is scored on activity alone.
        ContactBunch bunch = ContactManager.INSTANCE.findContactById(summary.contactId);
        if (bunch == null) {
            return simpleScoreOf(summary);
        }
        for (ContactPoint point : bunch.getContactPoints(ContactAction.SMS)) {
            PhoneNumber number = point.getPhoneNumber();
            int typeScore = 0;
            switch (number.getLabel()) {
                case iPhone:
                    typeScore = 60;
                    break;
                case Android:
                    typeScore = 30;
                    break;
                case Home:
                    typeScore = 5;
                    break;
                case Mobile:
                    typeScore = 25;
                    break;
                case Custom:
                    typeScore = 10;
                    break;
            }
            if (typeScore > score) {
                score = typeScore;
            }
        }
        return score + summary.sentMessages * 3 + summary.incomingCalls * 3 + summary.outgoingCalls * 5
                + summary.receivedMessages + summary.missedCalls;
    }

    /**
     * Example: 2 sent messages, 1 outgoing call and 1 missed call give 6 + 5 + 1 = 12; with no
     * summary counts the score is 0.
     */
    static int simpleScoreOf(ContactUnreadSummary summary) {
        return summary.sentMessages * 3 + summary.incomingCalls * 3 + summary.outgoingCalls * 5
                + summary.receivedMessages + summary.missedCalls;
    }

    /**
     * Collects the channels the current setup supports, then opens the contact list for preferred
     * if it is present, otherwise for the first channel; with no channels, nothing opens.
     */
    public final void inviteBy(final InviteType preferred) {
        List<InviteType> channels = new ArrayList<InviteType>();
        if (AppSettings.instance.isNewTktnAccount()) {
            channels.add(InviteType.SMS);
            channels.add(InviteType.EMAIL);
        } else if (!ElderixTabsMain.isLegacyLayout() && !AppSettings.instance.isCountryUs()) {
            // Channels are added once per Google world, so several worlds repeat types, and no
            // worlds leaves the list empty; getXmppService must be non-null in this branch and the
            // next.
            for (AccountSession session : ElderixApplication.getXmppService()
                    .getGoogleWorlds()) {
                if (session.login.getCredentials().hasGvPhone()) {
                    channels.add(InviteType.SMS);
                }
                channels.add(InviteType.EMAIL);
                if (ElderixApplication.getXmppService()
                        .getFacebookWorld() != null) {
                    channels.add(InviteType.FACEBOOK);
                }
            }
        } else {
            // Example: an online Google world and no Facebook world give [SMS, EMAIL], so a
            // FACEBOOK preference falls back to SMS.
            if (ElderixApplication.getXmppService()
                    .getOnlineGoogleWorld() != null) {
                channels.add(InviteType.SMS);
            }
            if (ElderixApplication.getXmppService()
                    .getFacebookWorld() != null) {
                channels.add(InviteType.FACEBOOK);
            }
            channels.add(InviteType.EMAIL);
        }

        if (preferred != null && channels.contains(preferred)) {
            openContactList(preferred);
        } else if (channels.size() > 0) {
            openContactList(channels.get(0));
        }
    }

    /**
     * Invites this single contact under its first name. Only the SMS sends use inviteDone; both
     * email calls pass null, so the follow-up dialog never follows an email.
     */
    public final void inviteContact(final ContactPoint point) {
        List<ContactBunch> contacts = new ArrayList<ContactBunch>();
        contacts.add(contact);
        final String name = namesOf(contacts);
        InviteCallback inviteDone = new InviteCallback() {

            @Override
            public void onSent() {
                // The follow-up appears only when the manager holds at least two contacts;
                // pressing OK starts a bulk SMS invite through inviteBy.
                if ((ContactManager.INSTANCE.contacts.size() - 1) > 0) {
                    AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
                    builder.setTitle("Invitation sent!");
                    builder.setMessage(
                            "Help more friends save cell phone minutes, avoid "
                                    + "expensive surcharges while travelling abroad, and make calls from their Android or iOS devices.");
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    inviteBy(InviteType.SMS);
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                }
            }

            @Override
            public void onFailed() {
            }
        };
        if (point == null) {
            // With no invitable point, the mail app opens with one empty recipient and no
            // callback.
            sendInviteEmail(new String[] { "" }, name, null);
        } else {
            switch (point.getType()) {
                case Phone:
                    List<PhoneNumber> pns = new ArrayList<PhoneNumber>(2);
                    pns.add(point.getPhoneNumber());
                    sendInviteSms(pns, inviteDone);
                    break;
                case Jid:
                case Email:
                    // A Jid or Email point holding a phone address is invited by SMS instead of
                    // email.
                    if (MessageUtils.isPhoneAddress(point.getNormalizedValue())) {
                        List<PhoneNumber> pns2 = new ArrayList<PhoneNumber>();
                        pns2.add(PhoneNumber2.fromRaw(point.getNormalizedValue()));
                        sendInviteSms(pns2, inviteDone);
                    } else {
                        sendInviteEmail(new String[] { point.getEmail() }, name, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ranks call-history summaries of the contacts the filter accepts, highest first, using
     * scoreOrder in the US and simpleOrder elsewhere. It publishes up to four contacts plus
     * lastContact, then starts ContactListActivity with the option's label.
     */
    private void openContactList(InviteType type) {
        InviteOption option =
                InviteOptionFactory.create(type);
        contactFilter = new InviteOption(type);
        List<ContactBunch> contacts = null;

        if (contactFilter != null) {
            Map<String, ContactUnreadSummary> unreads =
                    CallHistory.INSTANCE.summarizeByContact(new Filter() {
                        @Override
                        public boolean accept(Object obj) {
                            ContactBunch bunch = (ContactBunch) obj;
                            return contactFilter.hasContacts(bunch);
                        }
                    });

            List<ContactUnreadSummary> list =
                    new LinkedList<ContactUnreadSummary>(unreads.values());
            Collections.sort(list, Collections.reverseOrder(
                    AppSettings.instance.isCountryUs() ? scoreOrder : simpleOrder));
            contacts = new ArrayList<ContactBunch>();
            for (ContactUnreadSummary summary : list) {
                ContactBunch bunch = ContactManager.INSTANCE.findContactById(summary.contactId);
                if (bunch == null) {
                    continue;
                }

                contacts.add(bunch);

                // Stops once the fourth contact is added (size 4 > 3); summaries whose contact no
                // longer resolves are skipped and do not count toward the four.
                if (contacts.size() > 3) {
                    break;
                }
            }
        }
        recentContacts = contacts;
        lastContact = contact;

        Intent activity = new Intent(context, ContactListActivity.class);
        // The label comes from the factory-built option, while the filtering above used the
        // separately built contactFilter.
        activity.putExtra("InviteType", option.getLabel());
        context.startActivity(activity);
    }

    /**
     * The list must be non-empty: one contact gives its first name, and more give "Friends".
     */
    private static String namesOf(List<ContactBunch> contacts) {
        String name =
                contacts.size() > 1 ? "Friends" : contacts.get(0).getFirstName();
        return name;
    }

    /**
     * Picks which of the contact's points for name to use. A null list yields onContact(null) and
     * a single point is used directly. Otherwise the first point whose account is the default
     * world is used at once; if none is, a dialog lists account names, with "Unknown" for points
     * without a session.
     */
    public final void chooseAccount(final String title, final String name, final ContactCallback view) {
        final List<ContactPoint> list = contact.findContactPoints(name, null);
        if (list == null) {
            view.onContact(null);
        } else if (list.size() == 1) {
            view.onContact(list.get(0));
        } else {
            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);
            builder.setTitle(title);
            CharSequence[] items = new CharSequence[list.size()];
            final AccountSession[] sessions = new AccountSession[items.length];
            for (int i = 0; i < list.size(); i++) {
                ContactPoint point = list.get(i);
                Contact entry = point.getContact();
                AccountSession session =
                        ElderixApplication.getXmppService().findWorldByEntity(
                                entry.presence);

                if (session == null) {
                    items[i] = "Unknown";
                    sessions[i] = null;
                } else if (session.login.getKey()
                        .equals(AppSettings.instance.getDefaultWorld())) {
                    view.onContact(point);
                    return;
                } else {
                    items[i] = session.login.getDisplayName();
                    sessions[i] = session;
                }
            }
            builder.setItems(
                    items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Unknown rows do nothing. A known row calls onContact for every point
                            // on that host, so more than one callback can occur.
                            AccountSession selected = sessions[i];
                            if (selected != null) {
                                for (ContactPoint cp : list) {
                                    if (cp.getContact().presence == selected.host) {
                                        view.onContact(cp);
                                    }
                                }
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Bulk invite by type. An empty list reports onSent at once without opening anything, and
     * types other than EMAIL or SMS also just report onSent.
     */
    public final void inviteContacts(List<ContactBunch> contacts, InviteType type, InviteCallback inviteDone) {
        if (contacts.size() == 0) {
            if (inviteDone != null) {
                inviteDone.onSent();
            }
            return;
        }
        String name = namesOf(contacts);
        switch (type) {
            case EMAIL:
                List<String> invited = new ArrayList<String>();
                for (ContactBunch bunch : contacts) {
                    List<ContactPoint> cps = bunch.getContactPoints(ContactAction.Email);
                    if (cps == null || cps.size() <= 0) {
                        continue;
                    }
                    String email = null;
                    // Uses the first Email-type point's address, or else the last point's; for
                    // example [Jid a, Email b, Jid c] gives b, and [Jid a, Jid c] gives c.
                    for (final ContactPoint point : cps) {
                        email = point.getEmail();
                        if (point.getType() == ContactPointType.Email) {
                            break;
                        }
                    }
                    if (email == null) {
                        continue;
                    }
                    invited.add(email);
                }

                String[] emails = new String[invited.size()];
                invited.toArray(emails);

                sendInviteEmail(emails, name, inviteDone);
                break;
            case SMS:
                List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
                for (ContactBunch bunch : contacts) {
                    List<ContactPoint> cps = bunch.getContactPoints(ContactAction.SMS);
                    if (cps == null || cps.size() <= 0) {
                        continue;
                    }
                    // Only the number of each contact's first SMS point is used; contacts without
                    // one are skipped.
                    numbers.add(cps.get(0).getPhoneNumber());
                }

                sendInviteSms(numbers, inviteDone);
                break;
            default:
                if (inviteDone != null) {
                    inviteDone.onSent();
                }
                break;
        }
    }

    /**
     * Maps each contact's first GUID point number, or else its first SMS point number, to its
     * display name. A single contact with neither aborts the whole request with a toast and
     * onDismiss.
     */
    public final void createGroupWith(List<ContactBunch> contactBunches2,
                                      CallActionListener _callback, String groupName) {
        Map<PhoneNumber, String> nameByNumber = new HashMap<PhoneNumber, String>();
        for (ContactBunch bunch : contactBunches2) {
            String name = bunch.getDisplayName();
            List<ContactPoint> cps =
                    bunch.getContactPointsOfType(ContactPointType.GUID);
            if (cps == null || cps.size() <= 0) {
                cps = bunch.getContactPoints(ContactAction.SMS);
                if (cps == null || cps.size() <= 0) {
                    Toast.makeText(context,
                            "No valid contacts with elderix phone numbers in the list.",
                            Toast.LENGTH_SHORT).show();
                    _callback.onDismiss();
                    return;
                }
                // Contacts with equal numbers share one map key, and the later display name
                // replaces the earlier one.
                nameByNumber.put(cps.get(0).getPhoneNumber(), name);
            } else {
                nameByNumber.put(cps.get(0).getPhoneNumber(), name);
            }
        }

        createGroup(nameByNumber, _callback, groupName);
    }

    /**
     * Builds the same number-to-name map as createGroupWith, aborting the same way, and passes it
     * to addGroupMembers for group gid.
     */
    public final void addToGroup(List<ContactBunch> contactBunches2,
                                 CallActionListener _callback,
                                 String gid) {
        Map<PhoneNumber, String> nameByNumber = new HashMap<PhoneNumber, String>();
        for (ContactBunch bunch : contactBunches2) {
            String name = bunch.getDisplayName();
            List<ContactPoint> cps =
                    bunch.getContactPointsOfType(ContactPointType.GUID);
            if (cps == null || cps.size() <= 0) {
                cps = bunch.getContactPoints(ContactAction.SMS);
                if (cps == null || cps.size() <= 0) {
                    Toast.makeText(context,
                            "No valid contacts with elderix phone numbers in the list.",
                            Toast.LENGTH_SHORT).show();
                    _callback.onDismiss();
                    return;
                }
                nameByNumber.put(cps.get(0).getPhoneNumber(), name);
            } else {
                nameByNumber.put(cps.get(0).getPhoneNumber(), name);
            }
        }

        addGroupMembers(nameByNumber, _callback, gid);
    }

    /**
     * Builds a message/rfc822 send intent from the server templates, replacing {name} in the
     * subject and body and {device} with "Android"; a null name becomes empty.
     */
    public final void sendInviteEmail(String[] addresses, String name, final InviteCallback inviteDone) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        if (name == null) {
            name = "";
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);

        String subject = ServerConfig.INSTANCE.getInviteTemplateEmailSubj();

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                subject.replace("{name}", name));

        String message = ServerConfig.INSTANCE.getInviteTemplateEmailBody();

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                message
                        .replace("{name}", name)
                        .replace("{device}", "Android"));

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(emailIntent, 0);

        // Prefer the last Gmail activity, if any
        ResolveInfo ri = null;
        // The last matching activity wins (package ending in ".gm" or class name containing
        // "gmail"); with no match, a chooser is shown instead.
        for (ResolveInfo candidate : list) {
            if (candidate.activityInfo.packageName.endsWith(".gm")
                    || candidate.activityInfo.name.toLowerCase().contains("gmail")) {
                ri = candidate;
            }
        }
        if (ri != null) {
            emailIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        // onSent fires as soon as the activity starts, not when mail is actually sent, and
        // analytics are recorded only when a callback exists.
        try {
            if (ri == null) {
                context.startActivity(Intent.createChooser(emailIntent, "Invite Friends..."));
            } else {
                context.startActivity(emailIntent);
            }
            if (inviteDone != null) {
                inviteDone.onSent();
                AnalyticsTracker.instance
                        .trackInvite(
                                ActivityThemer.buildInviteParams(activeAccountName(), Arrays.asList(addresses), ShareType.EMAIL));
            }
        } catch (ActivityNotFoundException ex) {
            // When no activity can handle the intent, a toast is shown and the callback gets
            // onFailed.
            Toast.makeText(context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
            if (inviteDone != null) {
                inviteDone.onFailed();
            }
        }
    }

    /**
     * Converts the numbers to E.164 for the InviteSmsList extra; the callback is kept in static
     * inviteCallback because the activity is started only by intent.
     */
    private void sendInviteSms(List<PhoneNumber> numbers, final InviteCallback inviteDone) {
        ArrayList<String> telnos = new ArrayList<String>();
        final Intent smsIntent = new Intent(context, EditInviteMessageActivity.class);

        for (PhoneNumber pn : numbers) {
            String formatted = NameFormatter.toE164(pn.getRawNumber());
            telnos.add(formatted);
        }
        smsIntent.putStringArrayListExtra("InviteSmsList", telnos);
        ContactActions.inviteCallback = inviteDone;

        context.startActivity(smsIntent);
    }

    /**
     * Sends through the SMS account's GroupManager to every recipient: an empty message uses
     * sendMessage with senderName, otherwise sendMessageWithId. recipients and senderName must be
     * set beforehand.
     */
    public final void sendSmsMessage(final String _message) {
        selectAccount(InviteAction.SMS, null, new InviteActionHandler() {
            @Override
            public void onAction(final InviteAction kind, ConnectionHolder host) {
                GroupManager groups =
                        host.getService(GroupManager.class);
                // Without a GroupManager on the host, nothing is sent; the user sees a failure
                // toast and the static callback gets onFailed.
                if (groups == null) {
                    Toast toast =
                            Toast.makeText(context, "Failed to send message. Please try later.", 2000);
                    toast.setGravity(Gravity.TOP, -30, 50);
                    toast.show();
                    if (inviteCallback != null) {
                        inviteCallback.onFailed();
                    }
                } else {
                    try {
                        if (StringUtils.isEmpty(_message)) {
                            for (String peer : recipients) {
                                groups.sendMessage(peer,
                                        senderName);
                            }
                        } else {
                            for (String peer : recipients) {
                                groups.sendMessageWithId(peer, senderName, _message);
                            }
                        }
                        // Example: 1 recipient shows "1 invitation has been sent", 3 show "3
                        // invitations have been sent"; an empty list shows no toast but still
                        // reports onSent.
                        if (recipients.size() > 0) {
                            String action = recipients.size() == 1 ? " invitation has been sent" : " invitations have been sent";
                            Toast toast = Toast.makeText(context, recipients.size() + action, 5000);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }

                        if (inviteCallback != null) {
                            inviteCallback.onSent();
                        }
                        AnalyticsTracker.instance.trackInvite(
                                ActivityThemer.buildInviteParams(activeAccountName(),
                                        recipients, ShareType.SMS));
                    } catch (IOException ioex) {
                        // An IOException ends the loop, so recipients before the failing one were
                        // already sent; then the failure toast and onFailed follow.
                        Toast toast =
                                Toast.makeText(context, "Failed to send message: " + ioex.getMessage(), 2000);
                        toast.setGravity(Gravity.TOP, -30, 50);
                        toast.show();
                        if (inviteCallback != null) {
                            inviteCallback.onFailed();
                        }
                    }
                }
            }

        });
    }

    /**
     * Creates a group through the SIP world's SmsSyncManager. The members are an optional local
     * user at index 0 named "You", then each map entry from index 1; the request names and sends
     * only the non-local members.
     */
    private void createGroup(Map<PhoneNumber, String> nameByNumber,
                             final CallActionListener callback,
                             final String userGroupName) {
        boolean available = false;
        AccountSession sipWorld = ElderixApplication.getXmppService().getSipWorld();
        if (sipWorld != null && sipWorld.host != null) {
            available = true;
        }
        // Without a SIP world host, nothing is requested; a failure toast is shown and onDismiss
        // runs.
        if (!available) {
            ElderixApplication.showToast("Failed to create group", 0);
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        final List<NumberInfo> members = new ArrayList<NumberInfo>();

        int index = 0;
        final String deviceId = UserSettings.instance.getDeviceId();
        final ContactBunch self = ContactManager.INSTANCE.getOrCreateContactByJid(deviceId, false);
        final String userName =
                UserSettings.instance.getFirstName() + " " + UserSettings.instance.getLastName();
        List<ContactPoint> cps = self.getContactPoints(ContactAction.SMS);
        // The local user is added only when the own contact has an SMS point; its guid is the
        // normalized own number.
        if (cps != null && cps.size() > 0) {
            final String rawNumber = cps.get(0).getPhoneNumber().getRawNumber();
            NumberInfo w = new NumberInfo(rawNumber, index, "You");
            w.isLocal = true;
            w.isExternal = true;
            w.numberType = NumberType.tktn;
            w.guid = MessageUtils.normalizeNumber(rawNumber);
            members.add(w);
        }
        // HashMap iteration order decides the member indices, not the order of the input contacts.
        for (PhoneNumber number : nameByNumber.keySet()) {
            final String raw = number.getRawNumber();
            final String guid = MessageUtils.normalizeNumber(raw);
            members.add(new NumberInfo(raw, ++index, nameByNumber.get(number), NumberType.unknown, guid, guid));
        }

        // firstMember skips element 0 only when it is the local user, for the name and the
        // request.
        final int firstMember = cps != null && cps.size() > 0 ? 1 : 0;
        // An empty user-supplied name is replaced by a name built from the non-local members.
        final String groupName = StringUtils.isEmpty(userGroupName) ?
                GroupEvent.buildGroupName(members.subList(firstMember, members.size())) : userGroupName;

        final SmsSyncManager sync =
                sipWorld.host.getService(SmsSyncManager.class);
        sync
                .createGroup(
                        groupName,
                        members.subList(firstMember, members.size()),
                        userName,
                        new AsyncCallback<Pair<String, List<NumberInfo>>>() {
                            @SuppressWarnings("unchecked")
                            @Override
                            protected void handle(Pair<String, List<NumberInfo>> result) {
                                // A result without a gid is treated as failure: a toast is shown
                                // and onDismiss runs.
                                if (result == null || result.first == null) {
                                    ElderixApplication.showToast("Failed to create group", 0);
                                    if (callback != null) {
                                        callback.onDismiss();
                                    }
                                    return;
                                }
                                log.info(
                                        "Adding group to the MegaRoster gid={}, name={}",
                                        result.first, groupName);
                                GroupContact group = new GroupContact(result.first,
                                        groupName);
                                // The group is first stored with every planned member. If the
                                // server returns members, invalid ones are collected by region,
                                // and the group is renamed and merged with the local user plus the
                                // accepted ones.
                                group.replaceMembers(members);
                                ContactManager.INSTANCE
                                        .setGroup(result.first, group);
                                boolean addFailed = false;
                                StringBuffer failedMembers = new StringBuffer();
                                String titleGroupName = groupName;
                                if (result.second.size() > 0) {
                                    List<NumberInfo> addedMembers = new ArrayList<NumberInfo>();
                                    for (NumberInfo w : result.second) {
                                        if (w.isInvalid()) {
                                            addFailed = true;
                                            failedMembers.append(w.region).append(", ");
                                        } else {
                                            addedMembers.add(w);
                                        }
                                    }

                                    if (StringUtils.isEmpty(userGroupName)) {
                                        titleGroupName = GroupEvent.buildGroupName(addedMembers);
                                    } else {
                                        titleGroupName = userGroupName;
                                    }
                                    group.setName(titleGroupName);
                                    List<NumberInfo> allMembers = new ArrayList<NumberInfo>();
                                    // The local user, when present, is re-added in front of the
                                    // accepted members.
                                    if (firstMember > 0) {
                                        allMembers.add(members.get(0));
                                    }
                                    allMembers.addAll(addedMembers);
                                    group.mergeMembers(allMembers);
                                }
                                // The "created group" info message is written even when some
                                // members failed; an IOException here is only printed.
                                try {
                                    sync.createMessage(
                                            result.first, InfoType.create,
                                            "You created group with " + titleGroupName, titleGroupName,
                                            System.currentTimeMillis(),
                                            UUID.randomUUID().toString(), true);
                                } catch (IOException ioex) {
                                    ioex.printStackTrace();
                                }
                                // When members failed, the dialog appears first and onEvent waits
                                // for OK.
                                if (addFailed) {
                                    AlertDialog.Builder builder =
                                            DialogBuilders.createDialogBuilder(context);
                                    builder.setMessage("Failed to add following members to the group: " + failedMembers.toString());
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (callback != null)
                                                        callback.onEvent(group);
                                                }
                                            });
                                    builder.show();
                                } else if (callback != null) {
                                    callback.onEvent(group);
                                }
                            }
                        });
        // This toast appears right after the async request is issued, before any result arrives;
        // an empty map shows none.
        if (nameByNumber.size() > 0) {
            String action = " request has been sent";
            Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds members to group gid through SmsSyncManager. On success it resolves each returned
     * member, adds the valid ones, writes an info message, and offers an SMS join invite to
     * external-type members.
     */
    private void addGroupMembers(Map<PhoneNumber, String> nameByNumber,
                                 final CallActionListener callback,
                                 final String gid) {
        boolean available = false;
        AccountSession sipWorld = ElderixApplication.getXmppService().getSipWorld();
        if (sipWorld != null && sipWorld.host != null) {
            available = true;
        }
        if (!available) {
            ElderixApplication.showToast("Failed to add group members", 0);
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }

        final List<NumberInfo> members = new ArrayList<NumberInfo>();
        int index = 0;
        for (PhoneNumber number : nameByNumber.keySet()) {
            final String raw = number.getRawNumber();
            final String guid = MessageUtils.normalizeNumber(raw);
            members.add(new NumberInfo(raw, ++index, nameByNumber.get(number), NumberType.unknown, guid, guid));
        }
        final SmsSyncManager sync =
                sipWorld.host.getService(SmsSyncManager.class);
        sync.addMembers(gid, members,
                new AsyncCallback<Pair<String, List<NumberInfo>>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void handle(Pair<String, List<NumberInfo>> result) {
                        if (result == null || result.first == null) {
                            ElderixApplication.showToast("Failed to add members", 0);
                            if (callback != null) {
                                callback.onDismiss();
                            }
                            return;
                        }
                        log.info("Adding members to the group gid={}; success", gid);
                        // The group is used without a null check, so gid must already be known to
                        // ContactManager.
                        GroupContact group = ContactManager.INSTANCE.getGroup(gid);
                        List<NumberInfo> updatedMembers = new ArrayList<NumberInfo>();
                        List<ContactBunch> externalMembers = new ArrayList<ContactBunch>();
                        boolean addFailed = false;
                        StringBuffer failedMembers = new StringBuffer();
                        StringBuffer localMembers = new StringBuffer();
                        StringBuffer externalMembName = new StringBuffer();
                        for (NumberInfo w : result.second) {
                            ContactBunch resolved = w.resolve();
                            if (w.isInvalid()) {
                                addFailed = true;
                                failedMembers.append(resolved.getDisplayName()).append(", ");
                            } else {
                                updatedMembers.add(w);
                                localMembers.append(resolved.getDisplayName()).append(", ");
                            }
                            // External-type members are collected whether or not they were valid.
                            if (w.isExternalType()) {
                                externalMembers.add(resolved);
                                externalMembName.append(resolved.getDisplayName()).append(", ");
                            }
                        }
                        group.addMembers(updatedMembers);
                        // Drops the trailing separator: "A, B, " becomes "A, B".
                        String localMemberStr = localMembers.toString();
                        if (localMemberStr.length() > 2)
                            localMemberStr = localMemberStr.substring(0, localMemberStr.length() - 2);
                        // The info message is written only when at least one member was accepted.
                        if (updatedMembers.size() > 0) {
                            try {
                                sync.createMessage(
                                        result.first, InfoType.add_participants,
                                        "You added participant " + localMemberStr, localMemberStr,
                                        System.currentTimeMillis(),
                                        UUID.randomUUID().toString(), true);
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                            }
                        }
                        // With failures, the invite prompt and onEvent wait for OK on the failure
                        // dialog; otherwise they run immediately in the else branch.
                        if (addFailed) {
                            AlertDialog.Builder builder =
                                    DialogBuilders.createDialogBuilder(context);
                            builder.setMessage("Failed to add following members to the group: " + failedMembers.toString());
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (externalMembers.size() > 0) {
                                                String extMembers = externalMembName.toString();
                                                if (extMembers.length() > 2)
                                                    extMembers = extMembers.substring(0, extMembers.length() - 2);
                                                {
                                                    // Ask to invite members who are not on Elderix yet
                                                    Intent intent = new Intent(context, EditJoinGroupInviteMessageActivity.class);
                                                    ArrayList<String> telnos = new ArrayList<String>();
                                                    for (ContactBunch member : externalMembers) {
                                                        List<ContactPoint> cps = member.getContactPoints(ContactAction.SMS);
                                                        if (cps != null && cps.size() > 0) {
                                                            String formatted = NameFormatter.toE164(cps.get(0).getPhoneNumber().getRawNumber());
                                                            telnos.add(formatted);
                                                        }
                                                    }
                                                    // The invite activity receives the E.164 numbers of
                                                    // external members' first SMS points, their names,
                                                    // the group name and the gid.
                                                    intent.putStringArrayListExtra("InviteSmsList", telnos);
                                                    intent.putExtra("RemoteName", extMembers);
                                                    intent.putExtra("GroupName", group.getDisplayName());
                                                    intent.putExtra("ContactGID", result.first);
                                                    context.startActivity(intent);
                                                }
                                            }
                                            if (callback != null)
                                                callback.onEvent(group);
                                        }
                                    });
                            builder.show();
                        } else {
                            if (externalMembers.size() > 0) {
                                String extMembers = externalMembName.toString();
                                if (extMembers.length() > 2)
                                    extMembers = extMembers.substring(0, extMembers.length() - 2);
                                {
                                    // Ask to invite members who are not on Elderix yet
                                    Intent intent = new Intent(context, EditJoinGroupInviteMessageActivity.class);
                                    ArrayList<String> telnos = new ArrayList<String>();
                                    for (ContactBunch member : externalMembers) {
                                        List<ContactPoint> cps = member.getContactPoints(ContactAction.SMS);
                                        if (cps != null && cps.size() > 0) {
                                            String formatted = NameFormatter.toE164(cps.get(0).getPhoneNumber().getRawNumber());
                                            telnos.add(formatted);
                                        }
                                    }
                                    intent.putStringArrayListExtra("InviteSmsList", telnos);
                                    intent.putExtra("RemoteName", extMembers);
                                    intent.putExtra("GroupName", group.getDisplayName());
                                    intent.putExtra("ContactGID", result.first);
                                    context.startActivity(intent);
                                }
                            }
                            if (callback != null)
                                callback.onEvent(group);
                        }
                    }
                });
        // Shown immediately after the request is issued, whatever the later result.
        String action = " request has been sent";
        Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread: it opens GoogleAccountSelector with ADHOC set and an optional
     * PURPOSE, then toasts need_googles_for_action with #PURPOSE# replaced by purpose or "complete
     * this action".
     */
    public final void promptGoogleAccount(final String purpose) {
        UiThreads.postToUi(new Runnable() {

            @Override
            public void run() {
                Context appctx =
                        context == null ? ElderixApplication.getAppContext() : context;
                final Intent intent =
                        new Intent(appctx, GoogleAccountSelector.class);
                intent.putExtra("ADHOC", true);
                if (purpose != null) {
                    intent.putExtra("PURPOSE", purpose);
                }
                appctx.startActivity(intent);

                String complete =
                        context.getString(R.string.need_googles_for_action).replace(
                                "#PURPOSE#",
                                purpose == null ? "complete this action" : purpose);
                ElderixApplication.showToast(complete, Toast.LENGTH_SHORT);

            }

        });
    }

    /**
     * Delegates with a null purpose and a null count source.
     */
    public final AlertDialog selectAccount(final InviteAction kind, ConnectionHolder account2,
                                           final InviteActionHandler result) {
        return selectAccount(kind, account2, null, result);
    }

    private AlertDialog selectAccount(final InviteAction kind, ConnectionHolder account2, String purpose,
                                      InviteActionHandler result) {
        return selectAccount(kind, account2, purpose, null, result);
    }

    /**
     * Settles on a host and hands it to result2's checks. A given account2 goes straight to the
     * checks. Otherwise: no worlds prompts for a Google account; non-voicemail kinds take the
     * current world; a single world is used as is; anything else returns a picker dialog. The
     * return value is that dialog or null.
     */
    public final AlertDialog selectAccount(final InviteAction kind, ConnectionHolder account2, String purpose, final CountSource source,
                                           final InviteActionHandler result) {

        final ResultHandler<ConnectionHolder> result2 = new ResultHandler<ConnectionHolder>() {
            @Override
            public void accept(ConnectionHolder host) {
                // No host means no capable account; the toast names the action, defaulting to "the
                // requested action."
                if (host == null) {
                    String what = "the requested action.";
                    switch (kind) {
                        case SMS:
                            what = "sending an SMS.";
                            break;
                        case CALL:
                            what = "making a call.";
                            break;
                    }
                    ElderixApplication.showToast("Can't find an account capable of " + what,
                            Toast.LENGTH_LONG);
                    return;
                } else if (host.getConnection() == null
                        || host.getConnection().getBoundJid() == null) {
                    String msg = "looks like Elderix is not yet connected.";
                    switch (kind) {
                        case SMS:
                            msg = "Can't send SMS, " + msg;
                            break;
                        case CALL:
                            msg = "Can't make call, " + msg;
                            break;
                    }
                    Toast.makeText(ElderixApplication.getAppContext(), msg, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Only SMS also requires isConnected; calls proceed with a bound JID alone. An
                // offline SMS gets the no-network alert built on the ElderixTabsMain instance.
                if (!(kind == InviteAction.SMS)
                        || host.getConnection().isConnected()) {
                    result.onAction(kind, host);
                } else {
                    Context context = ContactActions.this.context;
                    String alertMsg =
                            context.getResources().getString(R.string.no_network_alert_text).replace(
                                    "{what}", "Can't send SMS");
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(ElderixTabsMain.getInstance());
                    builder.setMessage(alertMsg).setTitle(R.string.no_network_alert_title)
                            .setCancelable(true);
                    builder.setPositiveButton(R.string.ok, null);

                    AlertDialog smsFailAlert = builder.create();
                    smsFailAlert.show();
                }
            }

        };
        if (account2 == null) {
            XmppService service = ElderixApplication.getXmppService();
            List<AccountSession> worlds = service.getWorldsWithAccounts();
            if (worlds.size() == 0) {
                promptGoogleAccount(purpose);
                return null;
            } else {
                AccountSession session = null;
                // Voicemail kinds skip the current world, so only a single world is chosen without
                // asking.
                if (!kind.voicemail) {
                    session = service.getCurrentWorld();
                }
                if (session == null && worlds.size() == 1) {
                    session = worlds.get(0);
                }

                // more than one account and none preselected: let the user choose
                if (session == null) {
                    AlertDialog.Builder builder =
                            DialogBuilders.createDialogBuilder(context);
                    builder.setTitle("Select an account...");
                    return DialogBuilders.showContactListDialog(
                            builder,
                            context,
                            worlds,
                            source,
                            new ResultHandler<AccountSession>() {
                                @Override
                                public void accept(AccountSession chosen) {
                                    // The picked world's host goes through the same checks as a
                                    // preselected one.
                                    result2.accept(chosen.host);
                                }
                            });
                } else {
                    account2 = session != null ? session.host : null;
                }
            }
        }
        result2.accept(account2);
        return null;
    }

    public final void setAccount(ConnectionHolder account2) {
        this.account = account2;
    }

    /**
     * Returns the first Google world's login key, or the Facebook id when there are no Google
     * worlds; the result is null when the service is missing or the first world has no login.
     */
    static String activeAccountName() {
        String accountId = null;
        if (ElderixApplication.getXmppService() != null) {
            List<AccountSession> list =
                    ElderixApplication.getXmppService().getGoogleWorlds();
            if (list == null || list.isEmpty()) {
                accountId = FacebookManager.INSTANCE.getFacebookId();
            } else {
                if (list.get(0).login != null) {
                    accountId = list.get(0).login.getKey();
                }
            }
        }

        return accountId;
    }

    /**
     * Runs inviteBy on an instance with a null contact, so lastContact becomes null when the list
     * opens.
     */
    public static void inviteSmsFrom(Context context) {
        ContactActions ctx =
                new ContactActions(context, null);
        ctx.inviteBy(InviteType.SMS);
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Both conditions must hold for the flag to be set; this method never clears it, but
     * startAction's picker does.
     */
    public final void enableLinkedAlternative() {
        if (AppSettings.instance.isNewTktnAccount() && ServerConfig.INSTANCE.shouldOfferLinkedAlternative()) {
            linkedAlternative = true;
        }
    }
}

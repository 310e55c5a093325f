/*
 * Binds one recent-history row, for a call or chat conversation, to its views and keeps the row
 * current. bind stores the conversation and picks its contact or group member list. It subscribes
 * listeners to name, count and account changes and starts a refresh timer whose period depends on
 * the item's age. It then calls updateText to fill the name, subtitle, date, avatar, status icon
 * and badge. Listener callbacks move to the UI thread and redraw the row; the timer only redraws
 * the date. recycle drops the subscriptions before reuse, and cancel also releases every view and
 * the item.
 */
package unnamed;

import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.AvatarImage;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RecentItemViewHolder implements Cancelable {
    static final Logger log = LoggerFactory.getLogger(RecentItemViewHolder.class.getSimpleName());
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Each holder takes the next value of the shared static counter, so ids differ between
     * instances.
     */
    private final int id = counter.incrementAndGet();
    public TextView nameView;
    public TextView subtitleView;
    public TextView dateView;
    public AvatarImage avatar;
    public View container;
    /**
     * Single contact of a non-group item; bind clears it for groups, where contacts holds the
     * members instead.
     */
    private ContactBunch contact;
    List<ContactBunch> contacts;
    public ThreadClickListener listener;
    public ImageView badgeView;
    public ImageView statusIcon;
    Conversation item;

    RecentItemViewHolder() {
    }

    /**
     * Keeps the view references so the holder can be bound again; cancel is the teardown that also
     * drops them.
     */
    public final void recycle() {
        unsubscribe();
        if (avatar != null) {
            avatar.setContact((ContactBunch) null);
        }
    }

    /**
     * Mirrors the subscriptions made in bind and reads the same item and contact fields, so it
     * must run while those fields still hold the bound values. The DidCache listener is removed
     * whenever an item was bound, even if bind never added it.
     */
    private void unsubscribe() {
        if (contact != null) {
            contact.removeListener("name-changed", nameListener);
        }
        refreshTimer.stop();
        if (item != null) {
            item.removeListener("cnt", itemListener);
            if (item instanceof ChatMessage3) {
                item.removeListener("unreadcnt", itemListener);
                item.removeListener("ltm.changed", itemListener);
            }
            DidCache.INSTANCE.removeListener(accountListener);
        }
    }

    /**
     * Redraws only the status icon when the account cache reports a change for the subscribed
     * number.
     */
    private final BunchListener<DidCache> accountListener = new BunchListener<DidCache>() {
        @Override
        public final void onEvent(String event, ConnectionEvent initiator) {
            updateStatusIcon();
        }
    };

    /**
     * Rebuilds the row title when a contact reports "name-changed". The work is posted to the UI
     * thread and returns early if cancel has already cleared nameView.
     */
    private final BunchListener<ContactBunch> nameListener = new BunchListener<ContactBunch>() {

        @Override
        public final void onEvent(final String event, ConnectionEvent type) {
            final ContactBunch cb = (ContactBunch) type;
            UiThreads.instance.runOnUi(new Runnable() {
                public final void run() {
                    try {
                        if ((cb == null) || nameView == null)
                            return;
                        // For a group contact the title is the group name if one is set, otherwise
                        // a joined list of member names built as in updateText; any other contact
                        // just shows its display name.
                        if (cb instanceof GroupContact) {
                            ContactBunch cb1 = cb;
                            RecentItemViewHolder rih = RecentItemViewHolder.this;
                            String groupName;
                            if (rih.item.isGroup()) {
                                groupName = ((ChatMessage3) rih.item).getGroupName();
                                if (!StringUtils.isEmpty(groupName))
                                    rih.nameView.setText(groupName);
                                else {

                                    StringBuilder sb = new StringBuilder();

                                    if (rih.contacts != null && rih.contacts.size() > 0) {
                                        boolean unknowns = false;
                                        for (ContactBunch contact : rih.contacts) {
                                            if (contact != null && !contact.visible) {
                                                sb.append(DialogBuilders.formatContactName(contact, false).toString());
                                                sb.append(", ");
                                                continue;
                                            }
                                            unknowns = true;
                                        }
                                        // any unnamed member: fall back to the display name
                                        if (unknowns) {
                                            sb = new StringBuilder();
                                            sb.append(Html.fromHtml("<b>" + rih.item.getDisplayName() + "</b>").toString());
                                            sb.append(", ");
                                        }
                                    } else {
                                        sb = new StringBuilder();
                                        sb.append(Html.fromHtml("<b>" + rih.item.getDisplayName() + "</b>").toString());
                                        sb.append(", ");
                                    }

                                    groupName = sb.toString();

                                    String newString;
                                    if (groupName.length() > 2)
                                        newString = groupName.substring(0, groupName.length() - 2);
                                    else
                                        newString = groupName;

                                    groupName = newString;
                                    rih.nameView.setText(groupName.toString());
                                }
                            }
                        } else {
                            nameView.setText(cb.getDisplayName());
                        }
                    } catch (Exception e) {
                        log.error("recent item on {}", event, e);
                    }
                }
            }, true);
        }
    };

    /**
     * Redraws the whole row through updateText on the UI thread for "cnt" events, and for chat
     * conversations also for "unreadcnt" and "ltm.changed"; failures are logged with the event
     * name.
     */
    private final BunchListener<Conversation> itemListener = new BunchListener<Conversation>() {
        @Override
        public final void onEvent(final String event, ConnectionEvent c) {

            UiThreads.instance.runOnUi(new Runnable() {
                public final void run() {
                    try {
                        updateText();
                    } catch (Exception e) {
                        log.error("recent item on {}", event, e);
                    }
                }
            }, true);
        }
    };

    /**
     * Expects a non-null item, because the group check runs before any null test. Listeners are
     * added without removing earlier ones, so recycle or cancel should run before the holder is
     * bound again.
     */
    public final void bind(Conversation item) {
        this.item = item;
        if (item.isGroup()) {
            // For a group the single contact is cleared, and contacts keep the old
            // list when gc is null.
            contact = null;
            GroupContact gc = (GroupContact) item.getContact();
            if (gc != null) {
                contacts = gc.collectContactPoints();
            }
        } else {
            contacts = null;
            contact = item.getContact();
        }

        if (contact != null) {
            contact.addListener("name-changed", nameListener);
        }
        if (this.item != null) {
            this.item.addListener("cnt", itemListener);
            if (this.item instanceof ChatMessage3) {
                this.item.addListener("unreadcnt", itemListener);
                this.item.addListener("ltm.changed", itemListener);
            }

            // An item stamped in the future gets no refresh timer and no account subscription.
            final long now = System.currentTimeMillis();
            final long then = this.item.getTimestamp();
            if (then > now) {
                refreshTimer.stop();
            } else {
                int interval;
                // Example: an item 30 minutes old is still under then + 1 hour, so its date
                // refreshes every 20000 ms; an item 5 hours old refreshes every 1200000 ms.
                if (now < (then + 3600000L)) {
                    interval = 20000; // younger than an hour, every 20 seconds
                } else if (now < (then + 86400000L)) {
                    interval = 1200000; // older than an hour every 20 minutes
                } else {
                    interval = 10800000; // older than a day every 3 hours
                }
                this.refreshTimer.startWithInterval(interval);
                PhoneNumber pn = null;
                // Subscribe to account changes for VOIP/Chat
                if (this.item instanceof SipCall) {
                    pn = ((SipCall) this.item).getAddress();
                } else if (this.item instanceof SmsMessage2 && AppSettings.instance.isNewTktnAccount()) {
                    pn = PhoneNumber2.fromRaw(((SmsMessage2) this.item).getNumber());
                }
                if (pn != null) {
                    // The cache is keyed by the network portion of the raw number, with formatting
                    // characters stripped.
                    DidCache.INSTANCE.addListener(PhoneNumberUtils.extractNetworkPortion(pn.getRawNumber()), accountListener);
                }
            }
        } else {
            refreshTimer.stop();
        }

        updateText();
    }

    /**
     * Title rules: a group shows its group name or a joined member list, a non-group contact that
     * is not visible shows its formatted name, and anything else shows the item's display name in
     * bold. After that the method refreshes the date and subtitle, the avatar, the status icon,
     * and the call badge and click handler.
     */
    final void updateText() {
        if (item.isGroup()) {
            String groupName = ((ChatMessage3) item).getGroupName();
            if (!StringUtils.isEmpty(groupName))
                nameView.setText(groupName);
            else {
                StringBuilder sb = new StringBuilder();
                if (contacts != null && contacts.size() > 0) {
                    boolean unknowns = false;
                    // Only contacts that are non-null and not visible contribute names; a single
                    // null or visible member switches the whole title to the item's display name.
                    for (ContactBunch contact : contacts) {
                        if (contact != null && !contact.visible) {
                            sb.append(DialogBuilders.formatContactName(contact, false).toString());
                            sb.append(", ");
                        } else {
                            unknowns = true;
                        }
                    }
                    if (unknowns) {
                        sb = new StringBuilder();
                        // Html.fromHtml(...).toString() yields plain text, so the bold markup is
                        // dropped in this joined title.
                        sb.append(Html.fromHtml("<b>" + item.getDisplayName() + "</b>").toString());
                        sb.append(", ");
                    }
                } else {
                    sb = new StringBuilder();
                    sb.append(Html.fromHtml("<b>" + item.getDisplayName() + "</b>").toString());
                    sb.append(", ");
                }

                String newString = sb.toString();

                // Removes the trailing ", ": for example, members A and B build "A, B, " and show
                // "A, B".
                if (newString.length() > 2)
                    newString = newString.substring(0, newString.length() - 2);

                nameView.setText(newString.toString());
            }
        } else if (contact != null && !contact.visible) {
            nameView.setText(DialogBuilders.formatContactName(contact, false));
        } else {
            nameView.setText(Html.fromHtml("<b>" + item.getDisplayName() + "</b>"));
        }
        nameView.setTextColor(textColor(true));

        updateDate();
        boolean setmissRed = false;

        // The avatar shows for non-call items and for hidden calls. Other calls make it invisible
        // rather than gone, so the avatar still takes its space in the layout.
        setmissRed = !item.isCall() || item.isHidden();

        if (setmissRed) {
            avatar.setContact(item.getContact());
            avatar.setVisibility(View.VISIBLE);
        } else {
            avatar.setContact((ContactBunch) null);
            avatar.setVisibility(View.INVISIBLE);
        }

        updateStatusIcon();

        // Only call rows get a click handler, which forwards the item to listener; chat rows keep
        // whatever handler the container already has.
        if (item.isCall()) {
            badgeView.setVisibility(View.VISIBLE);
            container.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        } else {
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    private String formatDate() {
        return DialogBuilders.formatRelativeTime(nameView.getResources(), item.getTimestamp());
    }

    /**
     * Call rows show the relative time plus the item's label; chat rows show the time plus a
     * direction glyph and the preview.
     */
    final void updateDate() {
        if (item == null)
            return;

        if (item.isCall()) {
            String date = formatDate();
            String subtitleText = item.formatLabel(true);
            dateView.setText(date);
            subtitleView.setText(subtitleText);
            subtitleView.setTextColor(textColor(false));
        } else {
            String date = formatDate();
            dateView.setText(date);
            subtitleView.setTextColor(textColor(false));
            ChatMessage3 chat = (ChatMessage3) item;
            char direction;
            // Example: an outgoing chat with preview "ok" shows "» ok"; a direction outside these
            // three cases clears the subtitle.
            switch (chat.getDirection()) {
            case Incoming:
                direction = '«';
                break;
            case Outgoing:
                direction = '»';
                break;
            case Info:
                direction = '¶';
                break;
            default:
                subtitleView.setText(null);
                return;
            }
            subtitleView.setText(direction + " " + chat.getPreview());
        }
    }

    /**
     * Returns red for a missed call or a chat with unread messages; otherwise it returns the theme
     * color for the name row (primaryRow true) or for the subtitle.
     */
    private int textColor(boolean primaryRow) {
        boolean highlighted;
        if (item.isCall()) {
            CallRecord rec = (CallRecord) item;
            highlighted = rec.isMissed();
        } else {
            highlighted = item.getUnreadCount() > 0;
        }
        // Both a missed call and an unread chat render red.
        if (highlighted) {
            return Color.RED;
        }
        return primaryRow ? nameView.getContext().getResources().getColor(R.color.black_or_white)
                          : nameView.getContext().getResources().getColor(R.color.recents_secondary);
    }

    /**
     * Shows the status icon only in new-account mode, and only for a call or SMS item whose number
     * DidCache.isApp accepts.
     */
    final void updateStatusIcon() {
        if (statusIcon == null) {
            // This is called later from the accountListener callback so the view may no longer be on, if so, just exit.
            return;
        } else if (!AppSettings.instance.isNewTktnAccount()) {
            statusIcon.setVisibility(View.GONE);
            return;
        }
        PhoneNumber pn = null;
        if (item instanceof SipCall) {
            pn = ((SipCall) item).getAddress();
        } else if (item instanceof SmsMessage2 && AppSettings.instance.isNewTktnAccount()) {
            pn = PhoneNumber2.fromRaw(((SmsMessage2) item).getNumber());
        }

        if (pn == null) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setVisibility(DidCache.INSTANCE.isApp(pn) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Timer callback: each tick redraws only the date and subtitle.
     */
    private final TickListener refreshTask = new TickListener() {
        public final void updateText() {
            updateDate();
        }
    };

    /**
     * Declared after refreshTask because field initializers run in source order; placed earlier,
     * it would receive a null listener. 180000 ms is the interval given at construction, and bind
     * restarts the timer with an age-based interval.
     */
    private final PeriodicUiUpdater refreshTimer = new PeriodicUiUpdater(refreshTask, 180000);

    /**
     * Final teardown: removes the subscriptions and the click handler, then drops the references
     * to the views, listener, item and contact.
     */
    @Override
    public final void cancel() {
        unsubscribe();
        if (avatar != null) {
            avatar.setContact((ContactBunch) null);
            avatar = null;
        }
        listener = null;
        badgeView = null;
        if (container != null) {
            container.setOnClickListener(null);
            container = null;
        }
        nameView = null;
        subtitleView = null;
        dateView = null;
        item = null;
        contact = null;
    }
}

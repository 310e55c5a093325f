/*
 * Shows the recent conversations held in CallHistory.INSTANCE, narrowed by a filter that each
 * subclass supplies and sorted newest first, and turns a tapped row into a call or a chat. The
 * adapter is built in onCreateView and rebuilt on configuration change and on onOnline. After
 * onUniverseReady drops it, the next onResume rebuilds it, and each old adapter is disposed before
 * its replacement and again in onDestroy. Listeners for "unread-changed" and "count-changed" are
 * added in onCreateView and removed in onDestroy, and each event invalidates the options menu.
 * Calls and chats both resolve a contact, choose its active contact point and hand it to
 * ContactActions with the picker skipped.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;

import java.util.Comparator;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the item filter and the empty-state text and image, and may override
 * addMenuItems and onPullRefresh. The constructor passes true to BaseTabFragment.
 */
public abstract class RecentsFragment
        extends
            BaseTabFragment
        implements
            FragmentManager.OnBackStackChangedListener,
            AdapterView.OnItemClickListener,
            TabView,
            ThreadClickListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(RecentsFragment.class.getSimpleName());

    // newest first; among calls with equal timestamps, hidden ones come first
    private static final Comparator<Conversation> ORDER_BY_RECENCY = new Comparator<Conversation>() {
        @Override
        public int compare(Conversation lhs, Conversation rhs) {
            // Example: timestamps 200 and 100 return -1, so the 200 row sorts above the 100 row.
            // With equal timestamps, a hidden call sorts before a visible one.
            long lt = lhs.getTimestamp();
            long rt = rhs.getTimestamp();

            if (lt > rt) {
                return -1;
            } else if (lt < rt) {
                return 1;
            } else {
                // Equal timestamps where either side is not a call, or where both calls share the
                // same hidden state, return 0 and count as ties.
                if (lhs.isCall() && rhs.isCall()) {
                    if (lhs.isHidden() && !rhs.isHidden()) {
                        return -1;
                    } else if (!lhs.isHidden() && rhs.isHidden()) {
                        return 1;
                    }
                }
                return 0;
            }
        }
    };

    /**
     * Null after onUniverseReady until onResume, onOnline or a configuration change builds a new
     * one, so every use outside setUpAdapter checks for null first.
     */
    public RecentsAdapter adapter = null;

    protected PullToRefreshListView pullToRefreshList;
    private ListView listView;
    private View rootView;
    private ImageView wallpaperView;
    private WallpaperBackground dataLoader;

    /**
     * The payload is ignored: any count or unread change only rebuilds the menu, which lets menu
     * items reflect the current history.
     */
    private final BunchListener<CallHistory> changeListener = new BunchListener<CallHistory>() {
        @Override
        public void onEvent(String eventName, ConnectionEvent event) {
            refreshOptionsMenu();
        }
    };

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recents, container, false);
        Context ctx = inflater.getContext();
        // The pull-to-refresh widget wraps the real ListView. Clicks, choice mode and the cache
        // colour are set on the inner list.
        pullToRefreshList = (PullToRefreshListView) rootView
                .findViewById(R.id.recents_list);
        listView = pullToRefreshList.getRefreshableView();
        listView.setOnItemClickListener(this);
        listView.setCacheColorHint(getResources().getColor(
                R.color.list_background));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        TextView emptyTextView = (TextView) rootView
                .findViewById(R.id.empty_text);
        emptyTextView.setTypeface(AppFont.semibold.getTypeface(ctx));
        emptyTextView.setText(getEmptyText());

        // The empty view is shown by the wrapper while the adapter has no rows, using the subclass
        // text and image set above.
        pullToRefreshList.setEmptyView(rootView.findViewById(R.id.recents_empty));
        ImageView gong = (ImageView) rootView.findViewById(R.id.empty_gong);
        gong.setImageResource(getEmptyImageResId());

        wallpaperView = (ImageView) rootView.findViewById(R.id.wallpaper);
        setUpAdapter();

        // Disposed and cleared in onDestroy. The fragment itself is handed to it as the TabView
        // that supplies the wallpaper image and content view.
        dataLoader = new WallpaperBackground(this);
        // The listener only forwards to onPullRefresh. The mode is set to DISABLED just below and
        // again on every onResume, so the gesture stays off unless a subclass overrides
        // disablePullToRefresh.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                onPullRefresh();
            }
        });

        disablePullToRefresh();
        // These registrations are paired with the removals in onDestroy and use the same listener
        // instance so that removal matches.
        final CallHistory data = CallHistory.INSTANCE;
        data.addListener("unread-changed", changeListener);
        data.addListener("count-changed", changeListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Invalidating makes the activity call onCreateOptionsMenu again, where menu items are added
     * only for the current tab.
     */
    protected final void refreshOptionsMenu() {
        Activity act = getActivity();
        act.invalidateOptionsMenu();
    }

    public RecentsFragment() {
        super(true);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected void disablePullToRefresh() {
        this.pullToRefreshList.setMode(Mode.DISABLED);
    }

    protected void onPullRefresh() {
        // do nothing
    }

    private void setUpAdapter() {
        // The adapter shows CallHistory.INSTANCE.conversations through the subclass filter, keeps
        // rows in ORDER_BY_RECENCY order and also reacts to "date-changed". A new adapter replaces
        // the field after the previous one is disposed.
        if (this.adapter != null) {
            this.adapter.dispose();
        }
        // Besides the filter and the ordering, the adapter is also given the "date-changed" event
        // name.
        this.adapter = new RecentsAdapter(getActivity(), CallHistory.INSTANCE.conversations,
                new ComparatorSearch<Conversation>(ORDER_BY_RECENCY),
                createItemSource(),
                new String[]{"date-changed"});
        // Row clicks inside the adapter reach onItemClick(Conversation), which shows the
        // conversation in the main tabs activity.
        adapter.setListener(this);

        pullToRefreshList.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the tab being shown adds its own items and the themer's options, so the tabs that
        // are not shown add nothing to the shared menu.
        if (isCurrentTab()) {
            addMenuItems(menu);
            ActivityThemer.addOptionsMenu(menu);
        }
    }

    protected void addMenuItems(Menu menu) {
    }

    protected abstract Filter<Conversation> createItemSource();

    protected abstract String getEmptyText();

    protected abstract int getEmptyImageResId();

    @Override
    public void onDestroy() {
        // The adapter is disposed, then its listener link, the list's adapter and the click
        // listener are cleared.
        if (adapter != null) {
            adapter.dispose();
            adapter.setListener(null);
            pullToRefreshList.setAdapter(null);
            listView.setOnItemClickListener(null);
        }
        if (dataLoader != null) {
            dataLoader.dispose();
            dataLoader = null;
        }
        // Removes the same listener instance that onCreateView added for both events.
        final CallHistory data = CallHistory.INSTANCE;
        data.removeListener("unread-changed", changeListener);
        data.removeListener("count-changed", changeListener);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the gap left by onUniverseReady, which nulls the adapter without building a new
        // one.
        if (adapter == null) {
            setUpAdapter();
        }
        if (adapter != null) {
            // Progress is enabled only between onResume and onPause, and onPause turns it off
            // again.
            adapter.progressEnabled = true;
        }

        disablePullToRefresh();
    }

    @Override
    public void onBackStackChanged() {
        // do nothing
    }

    @Override
    protected String getTitle2() {
        return "";
    }

    @Override
    public void onUniverseReady() {
        // Drops the adapter so onResume or onOnline builds a new one. The old adapter is detached
        // from the list and disposed here.
        pullToRefreshList.setAdapter(null);
        if (adapter != null) {
            adapter.dispose();
        }
        adapter = null;
    }

    @Override
    public void onOnline() {
        setUpAdapter();
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.progressEnabled = false;
        }
        super.onPause();
    }

    @Override
    public void onItemClick(Conversation conversation) {
        ElderixTabsMain.getInstance().showConversation(conversation);
    }

    public void placeCall(Conversation conversation) {
        // Contact lookup: use the conversation's own contact. For an XmppCall without one, look up
        // the peer, then fall back to a name contact. If that still yields nothing, show the
        // invite dialog and stop.
        ContactBunch contact = conversation.getContact();
        if (contact == null) {
            if (conversation.getType() == ConversationType.XmppCall) {
                String remoteName = ((XmppCall)conversation).getPeer();
                contact = ContactManager.INSTANCE.getContact(remoteName);
                if (contact == null) {
                    contact = ContactManager.INSTANCE
                            .getOrCreateNameContact(remoteName);
                }
                if (contact == null) {
                    String message = "Cannot place a call to a GTalk contact.\n"
                            + "Please consider inviting this person to Voxlane";
                    RecentDetailsFragment.showInviteDialog(remoteName, message, getActivity());
                    return;
                }
            }
            // Any other call type without a contact ends silently, with no action opened.
            if (contact == null) {
                return;
            }
        }
        // The conversation's own contact point wins. Otherwise the contact's first Phone point is
        // used.
        ContactPoint call = conversation.getMessage();
        if (call != null) {
            contact.setActiveContactPoint(call);
        } else if (contact != null) {
            List<ContactPoint> numbers = contact
                    .getContactPointsOfType(ContactPointType.Phone);
            if (numbers != null && numbers.size() > 0) {
                call = numbers.get(0);
            }
            if (call != null) {
                contact.setActiveContactPoint(call);
            } else {
                // With no phone point, a new account on an XMPP call gets the invite dialog. In
                // every other case the actions still open, with no active point set here.
                if (AppSettings.instance.isNewTktnAccount()
                        && conversation.getType() == ConversationType.XmppCall) {
                    String message = "Cannot place a call to a GTalk contact.\n"
                            + "Please consider inviting this person to Voxlane";
                    RecentDetailsFragment.showInviteDialog(((XmppCall)conversation).getPeer(), message, getActivity());
                    return;
                }
            }
        }

        ContactActions ca = new ContactActions(getActivity(), contact);
        applyExtras(ca, conversation, contact);
        ca.setSkipPicker(true);
        XmppService srv = ElderixApplication.getXmppService();
        // The account host comes from the session found for this conversation's key. If no session
        // matches, it is null.
        AccountSession session = srv.findWorld(conversation.getKey());
        ca.setAccount(session != null ? session.host : null);
        ca.openInviteList();
    }

    public void openConversation(Conversation conversation) {
        // Group chats need a GroupContact. If the conversation has none, a toast is shown and
        // nothing opens.
        if (conversation.isGroup()) {
            ContactBunch ctb = conversation.getContact();
            GroupContact gc = (GroupContact) ctb;
            if (gc == null) {
                Toast.makeText(getActivity(), "Group details unavailable",
                               Toast.LENGTH_SHORT).show();
                return;
            }
            List<ContactPoint> messages = conversation.getMessages();
            // Messages already on the conversation are added. Otherwise each member with a chat
            // point adds its first one at index 0, 1, 2 and so on, and members without one are
            // skipped without using an index.
            if (messages != null && messages.size() > 0) {
                gc.addMessages(messages);
            } else {
                int count = 0;
                for (ContactBunch contb : gc.collectContactPoints()) {
                    List<ContactPoint> cpl = contb.getContactPoints(ContactAction.Chat);
                    if (cpl != null && cpl.size() > 0) {
                        ContactPoint cp = (ContactPoint) cpl.toArray()[0];
                        if (cp != null) {
                            gc.addMessageAt(cp, count);
                            count++;
                        }
                    }
                }
            }
            // These static fields are set before openChat so the message screen can find this
            // conversation's key and time.
            MessageFragment.conversationKey = conversation.getKey();
            MessageFragment.conversationTime = conversation.getTimestamp();

            ContactActions ca = new ContactActions(getActivity(), gc);
            // For SMS group threads the label is the thread's name list rather than a single
            // remote name.
            if (conversation instanceof SmsMessage2) {
                ca.setLabel(((SmsMessage2) conversation).getNameList());
            }
            ca.setSkipPicker(true);
            ca.openChat();
        } else {
            ContactBunch ctb = conversation.getContact();
            if (ctb == null) {
                // An XmppChat without a contact is resolved from its chat id, first by lookup and
                // then by creating a name contact.
                if (conversation.getType() == ConversationType.XmppChat) {
                    String remoteName = ((ChatMessage3) conversation).getChatId();
                    ctb = ContactManager.INSTANCE.getContact(remoteName);
                    if (ctb == null) {
                        ctb = ContactManager.INSTANCE
                                .getOrCreateNameContact(remoteName);
                    }
                }
            }
            // If no contact could be resolved, the tap does nothing.
            if (ctb != null) {
                ContactPoint cpt = conversation.getMessage();
                if (cpt != null) {
                    ctb.setActiveContactPoint(cpt);
                } else {
                    // The first chat point is used only when the conversation carries no point of
                    // its own. With neither, the active point is left unchanged.
                    List<ContactPoint> mss = ctb.getContactPoints(ContactAction.Chat);
                    if (mss != null && mss.size() > 0) {
                        cpt = (ContactPoint)mss.toArray()[0];
                    }

                    if (cpt != null) {
                        ctb.setActiveContactPoint(cpt);
                    }
                }
                MessageFragment.conversationKey = conversation.getKey();
                MessageFragment.conversationTime = conversation.getTimestamp();
                ContactActions ca = new ContactActions(getActivity(), ctb);
                applyExtras(ca, conversation, ctb);
                ca.setSkipPicker(true);
                ca.openChat();
            }
        }
    }

    /**
     * The label is set only for visible contacts: SMS uses the remote name and SIP calls use the
     * display name. Other types keep the default.
     */
    static final void applyExtras(ContactActions action,
            Conversation conversation, ContactBunch contact) {
        if (contact.visible) {
            if (conversation instanceof SmsMessage2) {
                action.setLabel(((SmsMessage2)conversation).getRemoteName());
            } else if (conversation instanceof SipCall) {
                action.setLabel(((SipCall) conversation).getDisplayName2());
            }
        }
    }

    @Override
    public ImageView getImageView() {
        return wallpaperView;
    }

    @Override
    public View getContentView() {
        return listView;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item is read back from the inner list's adapter at the clicked position and cast to
        // Conversation.
        ListView lv = (ListView) pullToRefreshList.getRefreshableView();
        ListAdapter listAdapter = lv.getAdapter();
        Conversation c = (Conversation) listAdapter.getItem(position);
        // Rows that are neither a call nor a chat are ignored.
        if (c.isCall()) {
            placeCall(c);
        } else if (c.isChat()) {
            openConversation(c);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list is detached first so it never points at the adapter that setUpAdapter disposes.
        pullToRefreshList.setAdapter(null);
        setUpAdapter();
    }

}

/*
 * Shows the device contacts held by ContactManager as a sectioned list in one of five modes: the
 * full screen list, an invite popup, group creation, adding to an existing group, or a picker for
 * SMS search. The mode comes from the invite type label in the fragment arguments, which onCreate
 * turns into flags that every later step reads. onCreateView inflates the layout, wires header and
 * footer, then calls setupAdapter, which builds a ContactListAdapter from createSorter,
 * createFilter and getChangeKeys. Search text from the SearchView or the "ntf.dd.srch" message
 * goes through performSearch into searchQuery, then refreshAdapter rebuilds the list. Menu choices
 * change AppSettings and also go through refreshAdapter. In the popup and group modes, contacts
 * are checked in the list, the footer counts them, and tapping the footer runs the invite or group
 * action before finishHost rebuilds the host.
 */
package com.elderix.intandroid.ui.contactlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.Account2;
import unnamed.AccountManager2;
import unnamed.AppSettings;
import unnamed.BaseListFragment;
import unnamed.CallActionListener;
import unnamed.ContactBunch;
import unnamed.ContactPoint;
import unnamed.ContactBinder;
import unnamed.ContactActions;
import unnamed.ContactListAdapter;
import unnamed.ContactManager;
import unnamed.ComparatorSearch;
import unnamed.DialogBuilders;
import unnamed.EventListener2;
import unnamed.FavoritesFragment;
import unnamed.Filter;
import unnamed.FilteredArrayCollection;
import unnamed.GroupContact;
import unnamed.InviteCallback;
import unnamed.InviteOption;
import unnamed.InviteOptionFactory;
import unnamed.InviteType;
import unnamed.ListItemActions;
import unnamed.MessageDispatcher;
import unnamed.ContactAction;
import unnamed.ActivityThemer;
import unnamed.MessageUtils;
import unnamed.PresenceMode;
import unnamed.Readiness;
import unnamed.ServerConfig;
import unnamed.KeyValueMap;
import unnamed.SectionLabeler;
import unnamed.StringUtils;
import unnamed.TabView;
import unnamed.AppFont;
import unnamed.WallpaperBackground;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overridden hooks onOnline, onUniverseReady, getImageView, getContentView, getTitle,
 * getContext and canGoBack are how the host drives this fragment. Only onOnline and refreshAdapter
 * create a new adapter after the view exists.
 */
public class Contacts extends BaseListFragment implements FragmentManager.OnBackStackChangedListener, Readiness, TabView {
    private static final Logger logger = LoggerFactory.getLogger(Contacts.class);
    /**
     * Null before setupAdapter runs and again after onUniverseReady or onDestroy. refreshAdapter
     * builds a new adapter whenever it finds null here.
     */
    ContactListAdapter adapter;
    /**
     * Created only in full screen mode, with this fragment passed in so it can reach getImageView
     * and getContentView. Disposed in onDestroy.
     */
    private WallpaperBackground pinnedHeaderHelper;
    private View rootView;
    /**
     * Null in popup and group modes, so getContentView then returns null.
     */
    private View listView;
    private ImageView wallpaperView;
    /**
     * At most one of smsSearchMode, popupMode, groupCreateMode and groupAddMode is set, because
     * onCreate picks them in a single if-else chain. When none is set, the full screen list is
     * shown.
     */
    private boolean smsSearchMode;
    boolean popupMode;
    /**
     * Recomputed on every onCreateView. It is true only for the plain contacts layout and decides
     * both pinnedHeaderHelper and getTitle.
     */
    private boolean fullScreenMode;
    boolean groupCreateMode;
    boolean groupAddMode;
    /**
     * Null when there are no arguments or when fromName yields null. All mode flags then stay
     * false.
     */
    InviteOption inviteType;
    String groupName;
    String groupAvatarPath;
    String groupId;
    /**
     * Read only by the group-add filter, which hides contacts already in this group.
     */
    GroupContact groupContact;
    private TextView footerText;
    /**
     * Null means no search. An empty string is set only in SMS search mode. canGoBack treats both
     * as no active search.
     */
    private String searchQuery;
    /**
     * Created lazily on the main looper the first time a search is delayed, then reused.
     */
    private Handler searchHandler;
    /**
     * The most recently posted delayed search. cancelPendingSearch removes it before every new
     * search, so at most one is waiting.
     */
    private Runnable pendingSearch;
    /**
     * Set in onAttach only when the activity implements ContactBinder. It is called only in SMS
     * search mode.
     */
    private ContactBinder contactSelectListener;
    private SearchView searchView;
    private MenuItem groupMenuItem;
    private MenuItem searchMenuItem;
    /**
     * Told onDetached when the search field gains focus, and onAttached when resetSearch is asked
     * to restart the listener.
     */
    ListItemActions activityListener;
    /**
     * Registered in onCreateView for "ntf.dd.srch", and for "invitingmoar" only in popup and group
     * modes. onDestroy removes both registrations through unregisterAll.
     */
    private final EventListener2 eventListener2 = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap ro, final String ev) {
            // Runs after a contact is checked. updateFooterCount counts checked contacts across
            // the adapter's items. When the count exceeds 10, the contact in the "cnti" entry is
            // unchecked again: checking an 11th contact gives a count of 11, so that contact is
            // unchecked.
            if (ev.equals("invitingmoar")) {
                final int count = updateFooterCount();
                if (count > 10) {
                    ((ContactBunch) ro.get("cnti")).setChecked(false);
                    Toast.makeText(getActivity(), "We appreciate your enthusiasm, but please don't invite more than 10 people at a time..", 2000).show();
                }
            } else if (ev.equals("ntf.dd.srch"))
                performSearch((String) ro.get("q"), false);
        }
    };

    /**
     * Only the invite type label is stored. A null type leaves the bundle empty, and onCreate then
     * sets up the full screen list.
     */
    public static Contacts newInstance(final InviteOption inviteType) {
        Contacts ret = new Contacts();
        Bundle args = new Bundle(1);
        if (inviteType!= null)
            args.putString("InviteType", inviteType.getLabel());
        ret.setArguments(args);
        return ret;
    }

    /**
     * The group fields are stored only with a non-null type. onCreate reads GroupName and
     * GroupAvatarPath only for GROUP_CREATE, and ContactGID only for GROUP_ADD_LIST.
     */
    public static Contacts newGroupInstance(final InviteOption inviteType,  final String contactGid, final String name, final String avatarPath) {
        Contacts ret = new Contacts();
        Bundle args = new Bundle(1);
        if (inviteType!= null) {
            args.putString("InviteType", inviteType.getLabel());
            args.putString("ContactGID", contactGid);
            args.putString("GroupName", name);
            args.putString("GroupAvatarPath", avatarPath);
        }
        ret.setArguments(args);
        return ret;
    }

    /**
     * Android recreates fragments through a public no-argument constructor. Everything this
     * fragment needs is passed in the arguments bundle instead.
     */
    public Contacts() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            final String typeLabel = args.getString("InviteType");
            // The label written by newInstance or newGroupInstance is turned back into an
            // InviteOption here. The if-else chain below then sets exactly one mode flag, or none.
            inviteType = InviteOptionFactory.INSTANCE.fromName(typeLabel);
            if (inviteType != null) {
                if(inviteType.getType() == InviteType.GROUP_CREATE) {
                    groupCreateMode = true;
                    groupName = args.getString("GroupName");
                    groupAvatarPath = args.getString("GroupAvatarPath");
                } else if (inviteType.getType() == InviteType.GROUP_ADD_LIST) {
                    groupId = args.getString("ContactGID");
                    // Without a group id no flag is set, so the fragment falls back to the full
                    // screen list.
                    if(groupId != null) {
                        groupContact =  ContactManager.INSTANCE.getGroup(groupId);
                        groupAddMode = true;
                    }
                } else if (inviteType.getType() == InviteType.CONTACTS_SMS_SEARCH) {
                    // contact picker for the sms search
                    smsSearchMode = true;
                } else
                    popupMode = true;
            }
        }
        // use action bar for interactivity
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        fullScreenMode = true;
        // The popup and both group modes share the contacts_popup layout. They have no wallpaper
        // or content view, so getImageView and getContentView return null.
        if (popupMode) {
            rootView = inflater.inflate(R.layout.contacts_popup, container, false);
            fullScreenMode = false; // disable full screen mode
            wallpaperView = null;
            listView = null;
        } else if (groupCreateMode || groupAddMode) {
            rootView = inflater.inflate(R.layout.contacts_popup, container, false);
            fullScreenMode = false; // disable full screen mode
            wallpaperView = null;
            listView = null;
        } else {
            rootView = inflater.inflate(R.layout.contacts, container, false);
            wallpaperView = (ImageView) rootView.findViewById(R.id.wallpaper);
            listView = rootView.findViewById(android.R.id.list);
        }
        // This themed context is used only to load the typefaces below.
        final Context themedContext = getSafeContext(inflater);
        // Set fonts
        if (rootView.findViewById(R.id.empty_text) != null) {
            final TextView emptyView = (TextView) rootView.findViewById(R.id.empty_text);
            emptyView.setTypeface(AppFont.semibold.getTypeface(themedContext));
        }

        if (rootView.findViewById(R.id.how_contact) != null) {
            final TextView howContacts = (TextView) rootView.findViewById(R.id.how_contact);
            howContacts.setTypeface(AppFont.semibold.getTypeface(themedContext));
            howContacts.setText(this.getHowContactsTextRes());
        }

        final View contactHeaderView = rootView.findViewById(R.id.contactsHeader);

        if(contactHeaderView != null) {
            // The header starts visible in popup and group modes. In the full screen list it stays
            // hidden until performSearch shows it for a search.
            if (popupMode || groupCreateMode | groupAddMode)
                contactHeaderView.setVisibility(View.VISIBLE);
            else
                contactHeaderView.setVisibility(View.GONE);
        }

        // Called after rootView is inflated. Its return value is ignored, and rootView is returned
        // below.
        super.onCreateView(inflater, container, savedInstanceState);

        // the header's cancel button clears the search
        if(contactHeaderView != null) {
            ((Button) rootView.findViewById(R.id.cancelPopup)).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // send the popup search back to normal search
                    resetSearch(true);
                }
            });
        }

        // listen for shared searches
        if (!(this instanceof FavoritesFragment))
            MessageDispatcher.instance.register(eventListener2, "ntf.dd.srch", null);

        // listen and fill in the footer view if we're in popup mode:
        if (popupMode || groupCreateMode || groupAddMode) { // popup mode
            final TextView title = (TextView) rootView.findViewById(R.id.popup_title);

            if (!groupCreateMode && !groupAddMode) {
                // The invite popup and the group modes differ only in this title and in the footer
                // wording from updateFooterCount.
                title.setText(" Invite to Takatone");
            } else {
                title.setText(" Select friends to add");
            }

            ((Button) rootView.findViewById(R.id.cancelPopup)).setOnClickListener(new View.OnClickListener(){
               @Override
               public void onClick(View v) {
                   finishHost();
               }
            });
            final ViewGroup footerView = (ViewGroup) rootView.findViewById(R.id.footer_view);
            footerView.setVisibility(View.VISIBLE);
            footerText = (TextView) rootView.findViewById(R.id.footer_text);
            final Button closeText = (Button) rootView.findViewById(R.id.cancelPopup);

            title.setTypeface(AppFont.semibold.getTypeface(themedContext));
            closeText.setTypeface(AppFont.semibold.getTypeface(themedContext));

            footerText.setTypeface(AppFont.semibold.getTypeface(themedContext));
            // The more-than-10 check in eventListener2 therefore applies only in popup and group
            // modes.
            MessageDispatcher.instance.register(eventListener2, "invitingmoar", null);
            // The footer acts as the confirm button. It gathers the checked contacts from the
            // adapter's items and starts either an invite or a group action. The host is closed
            // through finishHost whether the action succeeds or fails.
            ActivityThemer.setOnClickRunnable(footerText, new Runnable() {
                @Override
                public void run() {
                    if (!groupCreateMode && !groupAddMode) {
                        ArrayList<ContactBunch> toInvite = new ArrayList<>();
                        for(ContactBunch c : adapter.getItems())
                            if(c.isChecked())
                                toInvite.add(c);
                        final InviteCallback inviteCallback = new InviteCallback() {
                            @Override
                            public void onSent() {
                                finishHost();
                            }
                            @Override
                            public void onFailed() {
                                finishHost();
                            }
                        };
                        // The invite is sent with the type chosen in onCreate, so the type decides
                        // how the contacts are invited.
                        new ContactActions(getActivity(), null).inviteContacts(toInvite, inviteType.getType(), inviteCallback);
                    } else {
                        ArrayList<ContactBunch> toInvite = new ArrayList<>();
                        for(ContactBunch c : adapter.getItems())
                            if(c.isChecked())
                                toInvite.add(c);
                        CallActionListener callListener = new CallActionListener() {
                            @Override
                            public void onEvent(final GroupContact groupContact) {
                                finishHost();
                            }
                            @Override
                            public void onDismiss() {
                                finishHost();
                            }
                        };
                        // Group creation uses the name from the arguments. Adding uses groupId,
                        // which onCreate requires to be non-null before groupAddMode is set.
                        if(groupCreateMode)
                            new ContactActions(getActivity(), null).createGroupWith(toInvite, callListener, groupName);
                        else if(groupAddMode)
                            new ContactActions(getActivity(), null).addToGroup(toInvite, callListener, groupId);
                    }
                }
            });
        }

        // setupAdapter returns at once while rootView is null, so it can only run here, after
        // inflation.
        setupAdapter();
        // Both layouts must provide a PinnedHeaderListView with the id android.R.id.list, or this
        // cast fails.
        final PinnedHeaderListView listView = (PinnedHeaderListView) rootView.findViewById(android.R.id.list);
        // setup context menu for the listview
        registerForContextMenu(listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        // Only the full screen layout has the wallpaper and list views that the helper works with.
        if (fullScreenMode)
            pinnedHeaderHelper = new WallpaperBackground(this);
        else
            pinnedHeaderHelper = null;
        return rootView;
    }

    /**
     * Assumes the hosting activity is a ElderixFragmentActivity. Leaving a popup means
     * rebuilding the host's views.
     */
    final void finishHost() {
        ((ElderixFragmentActivity) getActivity()).initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both listeners are optional. If the activity implements neither, search focus changes
        // and SMS-search taps have no effect on it.
        super.onAttach(activity);
        if (activity instanceof ListItemActions)
            activityListener = (ListItemActions) activity;
        if (activity instanceof ContactBinder)
            this.contactSelectListener = (ContactBinder) activity;
    }

    /**
     * While the user is typing (pendingCondition true) a non-empty query waits 800 ms, and each
     * new keystroke cancels the last wait. For example, typing "an" then "ann" within 800 ms runs
     * only the "ann" search. Submitting, clearing or a shared search applies at once. A query
     * equal to the current one does nothing after the cancel. So does any call made before the
     * view exists.
     */
    final void performSearch(final String query, final boolean pendingCondition) {
        cancelPendingSearch();
        if (rootView != null) {
            // An empty query is treated as null, so clearing the field counts as "no search" and
            // matches the null searchQuery.
            final String $query = StringUtils.isEmpty(query) ? null : query;
            if (!StringUtils.areEqual($query, searchQuery))
                if (pendingCondition && ($query != null)) {
                    if (searchHandler == null)
                        searchHandler = new Handler(Looper.getMainLooper());
                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            // The delayed run passes false so it applies the query instead of
                            // scheduling itself again.
                            performSearch($query, false);
                        }
                    };
                    searchHandler.postDelayed(pendingSearch, 800);
                } else {
                    final View contactHeaderView = rootView.findViewById(R.id.contactsHeader);
                    if (!StringUtils.isEmpty($query)) {
                        searchQuery = $query;
                        // In SMS search mode the header title is left unchanged.
                        if (contactHeaderView != null && !smsSearchMode) {
                            contactHeaderView.setVisibility(View.VISIBLE);
                            final TextView title = (TextView) rootView.findViewById(R.id.popup_title);
                            title.setText("Search results for \"" + searchQuery + "\"");
                        }
                    } else {
                        // Clearing the search hides the header again, including in popup mode
                        // where onCreateView had shown it.
                        searchQuery = null;
                        contactHeaderView.setVisibility(View.GONE);
                    }
                    // createFilter reads searchQuery, so the new value must be stored before this
                    // rebuild.
                    refreshAdapter();
                }
        }
    }

    /**
     * Removes only the last posted search. Since every scheduling path calls this first, no older
     * search can still be waiting.
     */
    final void cancelPendingSearch() {
        if ((searchHandler != null) && (pendingSearch != null))
            searchHandler.removeCallbacks(pendingSearch);
    }

    /**
     * Pre-checks the first few contacts that can be invited, in adapter order. In popup mode the
     * sorter puts top-ranked contacts first. Contacts with an email address equal to one of the
     * user's own account usernames are never checked. Every other contact is unchecked, so the
     * return value equals the number now checked.
     */
    private int selectTopContacts() {
        // select the top contacts for the popup
        final Set<String> usernameMap = new HashSet<>();
        for(Account2 acc : AccountManager2.INSTANCE.getAccounts()) {
            usernameMap.add(acc.getUsername());
        }
        // determine how many contacts to include
        final FilteredArrayCollection<ContactBunch> filteredContacts = adapter.getItems();
        // The cap is 60% of the filtered count, truncated and limited to 3. For example, 10
        // contacts give 6, capped to 3. Four give 2.4, so 2. One gives 0.6, so 0, and nothing is
        // checked.
        int numTopContacts = (int) (filteredContacts.size() * 0.6);
        if (numTopContacts < 3)
            numTopContacts = numTopContacts;
        else
            numTopContacts = 3;
        int curCount = 0;
        for (final ContactBunch c : filteredContacts) {
            boolean itsMe = false; // auto subscriptions to our other accounts... not allowed :)
            final List<ContactPoint> list = c.getContactPoints(ContactAction.Email);
            if (list != null)
                for (final ContactPoint entry : list) {
                    final String a = entry.getEmail();
                    if ((a != null) && usernameMap.contains(a))
                        itsMe = true;
                }
            if (itsMe == false) {
                // Only contacts the invite type accepts use up the cap. The rest are unchecked
                // even while the cap is not reached.
                if ((curCount < numTopContacts) && inviteType.hasContacts(c)) {
                    c.setChecked(true);
                    curCount++;
                } else
                    c.setChecked(false);
            } else
                c.setChecked(false);
        }
        // Zero makes setupAdapter show the "none can be invited" toast and close the popup.
        return curCount;
    }

    /**
     * Counts checked contacts and updates the footer text. It only counts when footerText exists,
     * which is set only in popup and group modes, so the full screen list always gets 0. The three
     * branches below do not overlap: 0, exactly 1, or more than 1.
     */
    final int updateFooterCount() {
        int curCount = 0;
        if (footerText != null) {
            for (final ContactBunch c : adapter.getItems())
                if (c.isChecked())
                    curCount++;
            if (curCount == 0)
                if (!groupCreateMode && !groupAddMode) {
                    footerText.setText(" Don't inivite anyone :(");
                } else{
                    footerText.setText(" Don't add anyone :(");
                }
            if (curCount == 1)
                if (!groupCreateMode && !groupAddMode) {
                    footerText.setText(" Invite 1 person to Elderix");
                } else {
                    footerText.setText(" Add 1 person to the group");
                }
            if (curCount > 1)
                if (!groupCreateMode && !groupAddMode) {
                    footerText.setText(" Invite " + curCount + " people to Elderix");
                } else {
                    footerText.setText(" Add " + curCount + " people to the group");
                }
        }
        return curCount;
    }

    /**
     * Builds a new adapter over ContactManager contacts using the current sorter, filter and
     * change keys. Mode flags are copied onto the adapter. Does nothing before the view exists.
     */
    private void setupAdapter() {
        // Does nothing while the view is absent, for example when onOnline arrives before
        // onCreateView.
        if (rootView != null) {
            final PinnedHeaderListView listView = (PinnedHeaderListView) rootView.findViewById(android.R.id.list);
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Set pinned header view
            final View pinnedHeaderView = inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false);
            listView.setHeaderView(pinnedHeaderView);
            // Must run before the adapter is built, because createFilter reads searchQuery.
            if (smsSearchMode)
                searchQuery = ""; // an empty query makes the search filter match every contact
            // creat our adapter
            adapter = new ContactListAdapter(getActivity(), ContactManager.INSTANCE.contacts, createSorter(), createFilter(), getChangeKeys());
            adapter.showSectionHeader = popupMode;
            adapter.showHeaderSpace = groupCreateMode;
            adapter.inviting = groupAddMode;
            adapter.loading = smsSearchMode;
            // make out our section labeler based on display mode
            if (!Contacts.this.popupMode)
                adapter.setSectionLabeler(new SectionLabeler() {
                    @Override
                    public final String labelFor(final Object ent) {
                        final ContactBunch c = (ContactBunch) ent;
                        return getSectionLetter(c);
                    }
                });
            else
                adapter.setSectionLabeler(new SectionLabeler() {
                    @Override
                    public final String labelFor(final Object ent) {
                        final ContactBunch c = (ContactBunch) ent;
                        final int topRank = Contacts.getTopRank(c);
                        if (topRank > 0)
                            return "Top Contacts";
                        else
                            return Contacts.this.getSectionLetter(c);
                    }
                });
            listView.setAdapter(adapter);
            // The adapter also acts as the list's scroll listener.
            listView.setOnScrollListener(adapter);
            // Set after creation, just as refreshAdapter sets it after a rebuild, so display names
            // follow the current sort setting.
            adapter.useAltName = this.isSortByLastName();
            if (Contacts.this.popupMode || groupCreateMode || groupAddMode) {
                int numContacts = 0;
                // select the top contacts
                if (!groupCreateMode && !groupAddMode) {
                    numContacts = selectTopContacts();
                } else {
                    // The group modes pre-check nobody. Every selectable contact is unchecked and
                    // counted, so the footer starts at "Don't add anyone" and numContacts counts
                    // the choices.
                    final Set<String> usernameMap = new HashSet<>();
                    for(Account2 acc : AccountManager2.INSTANCE.getAccounts()) {
                        usernameMap.add(acc.getUsername());
                    }
                    for (final ContactBunch c : adapter.getItems()) {
                        boolean itsMe = false; // auto subscriptions to our other accounts... not allowed :)
                        // Here the email of each SMS contact point is matched against the account
                        // usernames to skip the user's own entries.
                        final List<ContactPoint> list = c.getContactPoints(ContactAction.SMS);
                        if (list != null)
                            for (final ContactPoint entry : list) {
                                final String a = entry.getEmail();
                                if ((a != null) && usernameMap.contains(a))
                                    itsMe = true;
                            }
                        if (itsMe == false) {
                            if (inviteType.hasContacts(c)) {
                                c.setChecked(false);
                                numContacts++;
                            }
                        }
                    }
                }
                // fail if nothing is found
                if (numContacts == 0) {
                    Toast toast = Toast.makeText(getActivity(), "Looks like none of your contacts can be invited at this time.", Toast.LENGTH_LONG);
                    toast.show();
                    finishHost();
                } else
                    updateFooterCount();
            }
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // In SMS search mode a tap hands the contact to the activity's ContactBinder. Otherwise
        // the ServerConfig "tapChat" value decides the action: "all" opens a chat, "new" follows
        // the private-chat setting, and anything else opens the contact details.
        if (smsSearchMode) {
            // getItemAt may give null, and then nothing is passed on.
            ContactBunch c = adapter.getItemAt(position);
            if (c != null && contactSelectListener != null) {
                contactSelectListener.bind(c);
            }
        } else {
            boolean newConversation = false;
            final String tapToChat = ServerConfig.INSTANCE.tapChat();
            if (StringUtils.areEqual(tapToChat, "all"))
                newConversation = true;
            else if (StringUtils.areEqual(tapToChat, "new"))
                newConversation = AppSettings.instance.isNewPrivateChat();
            // Opens a chat only when the force-new setting is off and newConversation is true. For
            // example, with tapChat "new", the private-chat setting on and force off, a tap opens
            // a chat. With force on, every tap shows the details.
            if (!AppSettings.instance.isForceNewTpcht()  ? newConversation : false) {
                final ContactBunch c = adapter.getItemAt(position);
                if (c != null) {
                    final ElderixTabsMain tpg = ElderixTabsMain.getInstance();
                    new ContactActions(tpg, c).openChat();
                }
            } else {
                final ContactBunch c = adapter.getItemAt(position);
                // Only the details path checks tpg for null. The chat path passes a possibly null
                // ElderixTabsMain to ContactActions.
                final ElderixTabsMain tpg = ElderixTabsMain.getInstance();
                if (tpg != null)
                    tpg.showContact(c);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isCurrentTab()){
            clearSearchView();
            if (isSearchEnabled()) {
                MenuItem searchItem = menu.add(Menu.NONE, 1, 0, "Search");
                searchItem.setShowAsAction(MessageUtils.showAsActionFlags());
                searchItem.setIcon(R.drawable.actionbar_search);
                // search action
                final Activity activity = getActivity();
                // Built on the action bar's themed context so it matches the action bar style. It
                // takes its searchable configuration from the hosting activity.
                SearchView searchView = new SearchView(activity.getActionBar().getThemedContext());
                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(searchableInfo);
                if (AppSettings.isLargeLayout())
                    searchView.setIconifiedByDefault(false);
                // Submitting applies the query at once. Each text change goes through the 800 ms
                // delay in performSearch.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        performSearch(query, false);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        performSearch(newText, true);
                        return true;
                    }
                });
                // Gaining focus tells the activity listener onDetached. Losing focus drops any
                // waiting search and hides the keyboard.
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && activityListener != null)
                            activityListener.onDetached();
                        if (!hasFocus) {
                            cancelPendingSearch();
                            // disable the keyboard
                            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });
                searchView.setSubmitButtonEnabled(false);
                this.searchView = searchView;
                searchItem.setActionView(searchView);
                searchMenuItem = searchItem;
            }

            // FavoritesFragment gets neither the new-contact item nor the display options.
            if(!(this instanceof FavoritesFragment)){
                // This branch offers only the two sort choices. Items 6, 7, 8 and 13 are absent,
                // which is why onPrepareOptionsMenu checks item 6 before touching 7 and 8.
                if(AppSettings.instance.isNewTktnAccount()){
                    MenuItem addConrtactItem = menu.add(Menu.NONE, 2, 0, "New Contact");
                    addConrtactItem.setShowAsAction(MessageUtils.showAsActionFlags());
                    addConrtactItem.setIcon(R.drawable.ic_action_add_person);
                }

                SubMenu subViewItem = menu.addSubMenu(0,3,0,"Display Options");
                subViewItem.setIcon(android.R.drawable.ic_menu_view);
                if(AppSettings.instance.isNewTktnAccount()){
                    subViewItem.add(10, 11, 0, "Sort by first name");
                    subViewItem.add(10, 12, 1, "Sort by last name");
                    // Exclusive checkable groups make each pair behave as radio buttons: group 9
                    // for the contact set, group 10 for sort order.
                    subViewItem.setGroupCheckable(10, true, true);
                } else {
                    MenuItem onlineItem = subViewItem.add(Menu.NONE, 6, 0, "Online Contacts Only");
                    onlineItem.setCheckable(true);
                    groupMenuItem = subViewItem.add(Menu.NONE, 13, 0, "Group");
                    updateGroupMenuTitle();

                    subViewItem.add(9, 8, 1, "Elderix Contacts");
                    subViewItem.add(9, 7, 2, "All Contacts");
                    subViewItem.setGroupCheckable(9, true, true);

                    subViewItem.add(10, 11, 3, "Sort by first name");
                    subViewItem.add(10, 12, 4, "Sort by last name");
                    subViewItem.setGroupCheckable(10, true, true);
                }
            }
            ActivityThemer.addOptionsMenu(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Ticks the items to match AppSettings each time the menu is shown. If item 12 exists,
        // item 11 exists too, since both are always added together.
        if (isCurrentTab()){
            if (menu.findItem(6) != null) {
                menu.findItem(6).setChecked(AppSettings.instance.isOnlineOnly());

                if (AppSettings.instance.isTktnOnly())
                    menu.findItem(8).setChecked(true);
                else
                    menu.findItem(7).setChecked(true);
            }

            if (menu.findItem(12) != null) {
                if (AppSettings.instance.isSortByLastName())
                    menu.findItem(12).setChecked(true);
                else
                    menu.findItem(11).setChecked(true);
            }
            ActivityThemer.updateMenuState(menu);
        }
    }

    /**
     * Subclasses may override this to return false, which drops the search item and SearchView
     * from the menu.
     */
    protected boolean isSearchEnabled(){
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // ActivityThemer gets the first chance at every item. super is called afterwards in every
        // case.
        if (!ActivityThemer.handleMenuItem(item, getActivity())) {
            switch (item.getItemId()) {
                case 1: {
                    // Hands search to the activity's system search rather than expanding the
                    // inline SearchView.
                    getActivity().onSearchRequested();
                    break;
                }
                case 2:
                    // The insert intent goes to any installed contacts app. Without one, a short
                    // toast is shown instead.
                    if (ElderixTabsMain.getInstance() != null) {
                        final Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        // This application flag is set before the contacts app is opened.
                        ElderixApplication.signedOutFlag = true;
                        try {
                            startActivity(intent);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "There are no contacts app installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 6:
                    // Each settings change below is followed by refreshAdapter, so the filter,
                    // sorter and change keys are built again from the new values.
                    AppSettings.instance.setOnlineOnly(!AppSettings.instance.isOnlineOnly());
                    refreshAdapter();
                    break;
                case 7:
                    AppSettings.instance.setTktnOnly(false);
                    refreshAdapter();
                    break;
                case 8:
                    AppSettings.instance.setTktnOnly(true);
                    refreshAdapter();
                    break;
                case 11:
                    AppSettings.instance.setSortByLastName(false);
                    refreshAdapter();
                    break;
                case 12:
                    AppSettings.instance.setSortByLastName(true);
                    refreshAdapter();
                    break;
                case 13:
                    showGroupDialog();
                    break;

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the group item was not created, as for new accounts or before the menu
     * exists.
     */
    final void updateGroupMenuTitle() {
        if(groupMenuItem != null)
            groupMenuItem.setTitle("Group: " + getGroupDisplayName(AppSettings.instance.getDisplayGroup()));
    }
    
    /**
     * A null group shows the "all" label and an empty group the "empty" label. Any other name is
     * shown as it is.
     */
    private String getGroupDisplayName(String group) {
        if(group == null)
            group = getString(R.string.group_display_all);
        else if(StringUtils.isEmpty(group))
            group = getString(R.string.group_display_empty);
        return group;
    }
    
    /**
     * Lists the distinct non-null groups of all contacts. Index 0 is always "all",
     * stored as a null key, so items and itemsKeys are one longer than the set.
     */
    private void showGroupDialog() {
        // A HashSet collapses duplicate group names, so the dialog order is not fixed. Contacts
        // with no group add nothing.
        final Set<String> groups = new HashSet<>();
        for(int i = 0; i <ContactManager.INSTANCE.contacts.size(); i++ )
        {
            if (ContactManager.INSTANCE.contacts.getAt(i).getGroup() != null)
                groups.add(ContactManager.INSTANCE.contacts.getAt(i).getGroup());
        }

        AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(this.getActivity());
        builder.setTitle(R.string.group_display_title);
        CharSequence[] items = new CharSequence[groups.size() + 1];
        final String[] itemsKeys = new String[groups.size() + 1];
        // With groups {"Work", "Home"}, both arrays have 3 slots. Slot 0 holds the "all" label
        // with a null key, and slots 1 and 2 hold the two groups.
        int i = 0;
        itemsKeys[i] = null;
        items[i++] = getGroupDisplayName(null); 
        for (final String str : groups) {
             items[i] = getGroupDisplayName(str); 
             itemsKeys[i] =str;
             i++;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing "all" stores null, so createFilter adds no group filter. Any other
                // choice limits the full screen list to that exact group.
                String group = (which == 0 ? null : itemsKeys[which].toString());
                AppSettings.instance.setDisplayGroup(group);
                updateGroupMenuTitle();
                refreshAdapter();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Tears down in order: search view, adapter, dispatcher listeners, then the wallpaper
        // helper, all before super.onDestroy.
        clearSearchView();
        if (adapter != null) {
            adapter.dispose();
            adapter = null;
        }
        MessageDispatcher.instance.unregisterAll(eventListener2);
        if (pinnedHeaderHelper != null) {
            pinnedHeaderHelper.dispose();
            pinnedHeaderHelper = null;
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void clearSearchView() {
        if (searchView != null)
            searchView.setOnQueryTextFocusChangeListener(null);
        searchView = null;
        if (searchMenuItem != null)
            searchMenuItem.setActionView(null);
        searchMenuItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment starts without a search, without calling the activity
        // listener's onAttached.
        resetSearch(false);
        if (adapter != null)
            adapter.progressEnabled = true;
        // The change notice is shown once, then the flag is cleared so the next resume does not
        // repeat it.
        if(AppSettings.instance.isContactsChangeNotify()) {
            Toast.makeText(getActivity(), "Some contacts on the device are changed. Please restart the app to sync contacts", Toast.LENGTH_SHORT).show();
            AppSettings.instance.setContactsChangeNotify(false);
        }
    }

    @Override
    public void onPause() {
        // Progress is disabled before the search is reset, matching onResume, which enables it
        // only after the reset.
        if (adapter != null)
            adapter.progressEnabled = false;
        resetSearch(false);
        super.onPause();
    }

    @Override
    public void onBackStackChanged() {
        // nothing to do
    }

    @Override
    protected String getActionBarTitle() {
        return "Contacts";
    }

    @Override
    public final void onOnline() {
        // Builds a new adapter from the current settings when the app comes online.
        setupAdapter();
    }

    @Override
    public final void onUniverseReady() {
        // kill list view bound to adapter
        ((ListView) rootView.findViewById(android.R.id.list)).setAdapter(null);
        adapter = null;
    }

    /**
     * Rebuilds in place when an adapter exists. The rebuild comes first, then the change notice is
     * scheduled, then the name style is updated.
     */
    final void refreshAdapter() {
        if (adapter == null)
            setupAdapter();
        else {
            adapter.rebuild(createSorter(), createFilter(), getChangeKeys());
            adapter.scheduleNotify();
            adapter.useAltName = this.isSortByLastName();
        }
    }

    /**
     * A search query overrides every mode filter. In the invite popup it also means contacts that
     * cannot be invited become visible. In the full screen list, the online, Elderix-only and
     * group filters are combined with AND. Returns null when none of them apply.
     */
    protected Filter<ContactBunch> createFilter() {
        if (searchQuery != null) {
            // The query is lowercased once, and each display name is lowercased for a substring
            // test. For example, "An" matches "Joanna". Contacts without a display name never
            // match.
            final String lowerCaseQuery = searchQuery.toLowerCase();
            return  new Filter() {
                @Override
                public boolean accept(final Object ent) {
                    final ContactBunch c = (ContactBunch) ent;
                    final String cname = c.getDisplayName();
                    return (cname == null) ? false : cname.toLowerCase().contains(lowerCaseQuery);
                }
            };
        } else if (popupMode)
            return new Filter() {
                @Override
                public boolean accept(final Object ent) {
                    final ContactBunch c = (ContactBunch) ent;
                    // The invite popup excludes ContactActions.lastContact and contacts that
                    // already have a linked Elderix alternative.
                    return (inviteType != null) && (c != ContactActions.lastContact) && inviteType.hasContacts(c) && !c.canOfferLinkedAlternative();
                }
            };
        else if (groupCreateMode)
            return new Filter() {
                @Override
                public boolean accept(final Object ent) {
                    final ContactBunch c = (ContactBunch) ent;
                    // Group creation lists every contact except ContactActions.lastContact,
                    // provided the invite type is set.
                    return (inviteType != null) && (c != ContactActions.lastContact);
                }
            };
        else if (groupAddMode)
            return new Filter() {
                @Override
                public boolean accept(final Object ent) {
                    final ContactBunch c = (ContactBunch) ent;
                    // Adding to a group hides contacts that are already in it.
                    return (inviteType != null) && (c != ContactActions.lastContact) && !groupContact.containsContact(c);
                }
            };
        else {
            // Each enabled setting adds one condition. All of them must pass in the combined
            // filter below.
            final List<Filter> list = new LinkedList<Filter>();
            if (AppSettings.instance.isTktnOnly())
                list.add(new Filter() {
                    @Override
                    public boolean accept(final Object ent) {
                        final ContactBunch c = (ContactBunch) ent;
                        return c.canOfferLinkedAlternative();
                    }
                });
            if (AppSettings.instance.getDisplayGroup() != null) {
                final String groupWanted = AppSettings.instance.getDisplayGroup();
                list.add(new Filter() {
                    @Override
                    public boolean accept(final Object ent) {
                        final ContactBunch c = (ContactBunch) ent;
                        return StringUtils.areEqual(c.getGroup(), groupWanted);
                    }
                });
            }
            if (AppSettings.instance.isOnlineOnly())
                list.add(new Filter() {
                    @Override
                    public boolean accept(final Object ent) {
                        final ContactBunch c = (ContactBunch) ent;
                        final PresenceMode p = c.getStatus();
                        return (p == null) ? false : (p != PresenceMode.Offline);
                    }
                });
            // For example, with the isTktnOnly setting and online-only both on, a contact must
            // have a linked alternative and a status other than Offline. A null status fails the
            // online condition.
            return (list.size() == 0) ? null : new Filter() {
                @Override
                public boolean accept(final Object ent) {
                    for (final Filter f : list)
                        if (!f.accept(ent))
                            return false;
                    return true;
                }
            };
        }
    }

    /**
     * Uses the name in the current sort order. Names that are empty or start with anything other
     * than A to Z after uppercasing fall under "#". For example, "bob" gives "B" while "émile" and
     * "42" give "#".
     */
    final String getSectionLetter(final ContactBunch c) {
        final String cname = c.getOrderedName(this.isSortByLastName());
        String ret;
        if (StringUtils.isEmpty(cname))
            ret = "#";
        else {
            ret = cname.substring(0, 1).toUpperCase();
            if ((ret.codePointAt(0) < 'A') || (ret.codePointAt(0) > 'Z'))
                ret = "#";
        }
        return ret;
    }

    /**
     * Adds 10 each time the contact itself appears in recentContacts. A favorite also gains 2 for
     * every entry in that list. For example, with 5 recent entries, a favorite listed once scores
     * 10 + 5×2 = 20, while a non-favorite that is not listed scores 0. A null or empty list always
     * gives 0.
     */
    static int getTopRank(final ContactBunch ent) {
        int ret = 0;
        if (ContactActions.recentContacts != null)
            for (final ContactBunch cc : ContactActions.recentContacts) {
                if (cc == ent)
                    ret += 10;
                if (ent.isFavorite())
                    ret += 2;
            }
        return ret;
    }

    /**
     * The sort setting is captured once here. A change takes effect only when refreshAdapter
     * builds a new sorter.
     */
    private ComparatorSearch<ContactBunch> createSorter() {
        final boolean byName = this.isSortByLastName();
        return new ComparatorSearch(new Comparator<ContactBunch>() {
            @Override
            public final int compare(final ContactBunch c1, final ContactBunch c2) {
                // In the popup, ranked contacts come before unranked ones, and the higher rank
                // wins. Equal ranks, or two unranked contacts, fall through to the name rules
                // below.
                if (popupMode) {
                    // top contacts first
                    final int top1 = getTopRank(c1);
                    final int top2 = getTopRank(c2);
                    if (top1 > 0 && top2 == 0)
                        return -1;
                    if (top1 == 0 && top2 > 0)
                        return 1;
                    if (top1 > 0 && top2 > 0)
                        if (top1 > top2)
                            return -1;
                        else if (top1 < top2)
                            return 1;
                }
                final String sc1 = Contacts.this.getSectionLetter(c1);
                final String sc2 = Contacts.this.getSectionLetter(c2);
                // Despite their names, these are true when the section is "#". Such contacts sort
                // after every lettered contact.
                final boolean isNotSpecial1 = (sc1 == null) ? false : sc1.startsWith("#");
                final boolean isNotSpecial2 = (sc2 == null) ? false : sc2.startsWith("#");
                if (isNotSpecial1 && !isNotSpecial2)
                    return 1;
                else if (!isNotSpecial1 && isNotSpecial2)
                    return -1;
                else {
                    // same kind of section: compare by name
                    final String cname1 = c1.getOrderedName(byName);
                    final String cname2 = c2.getOrderedName(byName);
                    // The same reference or two null names compare equal. A null name sorts first.
                    // Otherwise names compare ignoring case.
                    return (cname1 == cname2) ? 0 : ((cname1 == null) ? -1 : ((cname2 == null) ? 1 : cname1
                            .compareToIgnoreCase(cname2)));
                }
            }
        });
    }

    /**
     * Adapter rebuild triggers: presence changes matter only when the list is filtered to online
     * contacts, and linked-account changes only when filtering to Elderix contacts or creating a
     * group. Returns null when neither applies.
     */
    protected String[] getChangeKeys() {
        // For example, with online-only and the isTktnOnly setting both on, this returns
        // {"status-changed", "ever=seen-changed"}. With both off and no group creation, it returns
        // null.
        final boolean hasOption1 = AppSettings.instance.isTktnOnly() || groupCreateMode;
        final boolean hasOption2 = AppSettings.instance.isOnlineOnly();
        final ArrayList<String> list = new ArrayList<String>();
        if (hasOption2)
            list.add("status-changed");
        if (hasOption1)
            list.add("ever=seen-changed");
        return (list.size() == 0) ? null : list.toArray(new String[list.size()]);
    }

    /**
     * Subclasses can override this to show their own explanation text in the how_contact view.
     */
    protected int getHowContactsTextRes() {
       return R.string.how_contacts_text;
    }
    
    @Override
    public final ImageView getImageView() {
        return wallpaperView;
    }

    @Override
    public final View getContentView() {
        return listView;
    }

    @Override
    public String getTitle() {
        // Only the full screen list has a title. Popup and group modes return null.
        if (fullScreenMode) {
            return "Contacts";
        } else {
            return null;
        }
    }

    @Override
    @SuppressLint("Override")
    public final Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity(); 
    }

    @Override
    public final boolean canGoBack() {
        if (StringUtils.isEmpty(searchQuery))
            return true;
        resetSearch(true);
        return false;
    }

    @SuppressLint("NewApi")
    final void resetSearch(boolean restartSearchListener) {
        performSearch(null, false);
        if (this.searchView != null) {
            searchView.setQuery("", false);
            if (searchView.isIconfiedByDefault())
                searchView.setIconified(true);
            searchView.clearFocus();
            // The activity listener is told onAttached only when the caller asks for it, as the
            // header button and canGoBack do but onResume and onPause do not.
            if (restartSearchListener && activityListener != null)
                activityListener.onAttached();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSortByLastName() {
        int sortOrder = 0;
        if (AppSettings.instance.isSortBySystem()) {
            try {
                final Context context = this.getActivity();
                if (context != null) {
                    // the key of ContactsContract.Preferences.SORT_ORDER, which the SDK hides
                    sortOrder = Settings.System.getInt(context.getContentResolver(), "android.contacts.SORT_ORDER");
                }
            } catch (final Settings.SettingNotFoundException e) { // fall back to the app setting
            }
        }
        boolean byLastName = sortOrder == 2 ? true : (sortOrder == 1 ? false : AppSettings.instance.isSortByLastName());
        return byLastName;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the same adapter on the list again, which makes the list rebuild its rows for the
        // new configuration.
        final PinnedHeaderListView listView = (PinnedHeaderListView) rootView.findViewById(android.R.id.list);
        adapter = (ContactListAdapter) listView.getAdapter();
        listView.setAdapter(adapter);
    }
}

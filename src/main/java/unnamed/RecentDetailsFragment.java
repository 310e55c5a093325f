/*
 * Details screen for one recent conversation, a person or a group. newInstance packs the contact
 * id or group id and the event's sequence id into the arguments, and onCreate resolves them back
 * to contact and recentEvent. onCreateView builds the header from them: avatar, name, source
 * account, favorite star and the contact-point row. It also subscribes to call-history count
 * changes, which rebuild the list of related events in the same thread. The menu and the row click
 * start calls, chats, clearing of the history, or opening and creating a contact. Lifecycle
 * methods pair listener registration with removal, and they return to the main views when the data
 * is missing or when onUniverseReady has fired.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import com.elderix.intandroid.ui.login.LoadingOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * contact and recentEvent are package-visible because the callback and listener classes in this
 * package read them directly.
 */
public class RecentDetailsFragment extends BaseListFragment implements View.OnClickListener {
    private final static Logger LOG = LoggerFactory.getLogger(RecentDetailsFragment.class.getSimpleName());

    private View rootView;
    private ElderixFragmentActivity activity;
    ContactBunch contact;
    Conversation recentEvent;
    private EditText dummyBox;
    private ImageView favoriteMark;
    private CallLogAdapter adapter;
    /**
     * Set by onUniverseReady; the next onResume then leaves this screen instead of registering
     * listeners.
     */
    private boolean finishPending = false;
    /**
     * Both listeners are created once per fragment, so the same instances can later be removed by
     * identity.
     */
    private final BunchListener<ContactBunch> contactListener = new FavoriteChangeListener(this);
    private final BunchListener<CallHistory> recentsListener = new CountChangeListener(this);

    /**
     * The group id and the contact id use separate keys; onCreate checks ContactID first, then
     * ContactGID.
     */
    public static RecentDetailsFragment newInstance(Conversation r)
    {
        final ContactBunch contact = r.getContact();

        final RecentDetailsFragment instance = new RecentDetailsFragment();
        final Bundle args = new Bundle(2);
        if (r.isGroup())
        {
            // A group event is assumed to carry a GroupContact; the cast fails otherwise.
            final String contactId = ((GroupContact) contact).getGroupId();
            args.putString("ContactGID", contactId);
        }
        else
        {
            final String contactId = contact.getIdString();
            args.putString("ContactID", contactId);
        }
        args.putLong("RecentsEventID", r.sequenceId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(final Activity activity) {
        // The activity is stored before super.onAttach and is used by onCreate, which runs after
        // attach.
        this.activity = (ElderixFragmentActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.recent_details, container, false);
        // getSafeContext is only used below to look up typefaces for the contact-point row.
        final Context context = getSafeContext(inflater);

        // The options menu is enabled even on the early-return path, so the menu items still
        // appear there.
        setHasOptionsMenu(true);

        // Without a contact or event only the bare layout is shown; onCreate has already asked the
        // activity to leave this screen.
        if ((contact == null) || (recentEvent == null)) {
            return rootView;
        }

        dummyBox = (EditText)rootView.findViewById(R.id.dummyBox);
        if (dummyBox != null)
        {
            if (!AppSettings.isTablet())
            {
                dummyBox.setVisibility(View.GONE);
            }
        }

        final AvatarImage contactPicture = (AvatarImage)rootView.findViewById(R.id.contact_picture);
        contactPicture.setContact(contact);

        final View outerContainer = rootView;
        final Context outerContext = outerContainer.getContext();

        final TextView name = (TextView)outerContainer.findViewById(R.id.nameValue);
        // When the contact is marked visible, the name comes from the event; otherwise the
        // contact's own display name is used.
        if (contact.visible) {
            name.setText(recentEvent.getDisplayName());
        } else {
            name.setText(contact.getDisplayName());
        }
        name.setTypeface(AppFont.semibold.getTypeface(outerContext));

        final TextView viaWorld = (TextView)outerContainer.findViewById(R.id.viaWorld);
        viaWorld.setTypeface(AppFont.regular.getTypeface(outerContext));
        // With fewer than two sessions the source line is hidden, e.g. a single account shows no
        // "Via" text.
        if (ElderixApplication.getXmppService().getWorldCount() < 2 ) {
            viaWorld.setVisibility(View.GONE);
        } else {
            viaWorld.setVisibility(View.VISIBLE);
            final AccountSession world = ElderixApplication.getXmppService().findWorld(recentEvent.getKey());
            // Without a matching session, the raw key is shown, as in "Via <key>", and a null key
            // hides the line.
            if (world == null) {
                if (recentEvent.getKey() != null) {
                    viaWorld.setText("Via " + recentEvent.getKey());
                } else {
                    viaWorld.setVisibility(View.GONE);
                }
            } else {
                if (world.login.getType() == AccountType.Facebook) {
                    viaWorld.setText("Via Facebook");
                } else {
                    viaWorld.setText("Via " + world.login.getDisplayName());
                }
            }
        }

        // init the favorite button
        favoriteMark = (ImageView)outerContainer.findViewById(R.id.favoriteMark);
        favoriteMark.setOnClickListener(new FavoriteClickListener(this));
        // The icon is set at once so the star is correct before any "fav-changed" event arrives.
        updateFavoriteIcon();
        // For a contact marked visible, the star is hidden, though its listener is still attached.
        if (contact.visible) {
            favoriteMark.setVisibility(View.GONE);
        }

        final ContactPoint contactPoint;
        final List<ContactPoint> groupMessages;
        if (recentEvent.isGroup()) {
            contactPoint = null;
            groupMessages = recentEvent.getMessages();
        } else {
            contactPoint = recentEvent.getMessage();
            // A one-to-one event with no contact point leaves the screen here, before the count
            // listener is registered.
            if (contactPoint == null) {
                activity.initViews();
                return rootView;
            }
            groupMessages = null;
        }

        // init the contact point part
        final ContactPoint outerPoint;
        if(recentEvent.isGroup()) {
            // A group shows its first message's point, so the group's message list must not be
            // empty at this point.
            outerPoint = groupMessages.get(0);
        } else {
            outerPoint = contactPoint;
        }
        final View cpOuterContainer = rootView.findViewById(R.id.details_cp_outer);
        cpOuterContainer.setOnClickListener(this);
        final TextView cpType = (TextView)cpOuterContainer.findViewById(R.id.cp_type);
        final TextView cpDescription = (TextView)cpOuterContainer.findViewById(R.id.cp_decription);
        cpDescription.setTypeface(AppFont.semibold.getTypeface(context));
        cpType.setTypeface(AppFont.regular.getTypeface(context));
        // The themer binds the row first; the checks below read the text it has written into
        // cpType.
        ActivityThemer.bindDetailsItem(outerPoint, cpOuterContainer, null, inflater);
        // A GUID point shows its full phone number in the type line.
        if (outerPoint.getType() == ContactPointType.GUID) {
            cpType.setText(outerPoint.getPhoneNumber().getFullNumber());
        } else if ((outerPoint.getType() == ContactPointType.Phone)
                && (contact.visible || StringUtils.isEmpty(cpType.getText())) ) {
            // message for unbound phone number, resolve number
            cpType.setText("");

            final PhoneNumber phone = outerPoint.getPhoneNumber();
            if (phone != null) {
                final String expected = cpDescription.getText() == null ? "" : cpDescription.getText().toString();
                // expected captures the description now; NameResultHandler compares it again when
                // the name arrives.
                NameResolver.INSTANCE.resolveName(phone, new NameResultHandler(cpDescription, expected, cpType));
            }
        }

        // Registered only on the full path; onDestroy removes it in every case.
        CallHistory.INSTANCE.addListener("count-changed", recentsListener);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing event means onCreate has already left this screen, so no list is built.
        if (recentEvent == null) {
            return;
        }

        // The list holds the other events of the same thread, not recentEvent itself.
        adapter = new CallLogAdapter(activity, findRelatedEvents());
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are added only for the current tab, so a hidden tab's fragment contributes none.
        if (isCurrentTab()) {
            // The ids 27, 28, 62, 51 and 52 are matched in onOptionsItemSelected.
            MenuItem callButton = menu.add(Menu.NONE, 27, Menu.NONE, "Call");
            callButton.setIcon(R.drawable.actionbar_call);
            callButton.setShowAsAction(MessageUtils.showAsActionFlags());
            MenuItem chatButton = menu.add(Menu.NONE, 28, Menu.NONE, "Send Message");
            chatButton.setIcon(R.drawable.actionbar_chat);
            chatButton.setShowAsAction(MessageUtils.showAsActionFlags());
            menu.add(Menu.NONE, 62, Menu.NONE, "Clear Calls").setIcon(android.R.drawable.ic_menu_delete);
            // Contact items appear only when a contact was resolved: "Open contact" when it is not
            // marked visible, "Create Contact" when it is.
            if (contact != null) {
                if (!contact.visible) {
                    MenuItem openBtn = menu.add(Menu.NONE, 51, Menu.NONE, "Open contact");
                    openBtn.setIcon(R.drawable.actionbar_person);
                    openBtn.setShowAsAction(MessageUtils.showAsActionFlags());
                    
                } else if (contact.visible) {
                    menu.add(Menu.NONE, 52, Menu.NONE, "Create Contact").setIcon(android.R.drawable.ic_menu_add);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For every handled item the result of super is returned, except the offline branch of 62,
        // which returns true.
        boolean intercepted = true;
        switch (item.getItemId()) {
        case 27: {
            makeCall(recentEvent.getMessage());
        }; break;
        case 28: {
            // Jid points go through an account picker; any other point becomes the active point
            // and opens chat directly.
            ContactPoint contactPoint = recentEvent.getMessage();
            LOG.info("Should make chat to {}", contactPoint.getValue());
            ContactActions ca = new ContactActions(activity, contact);
            RecentsFragment.applyExtras(ca, recentEvent, contact);


            ca.setSkipPicker(true);
            if (contactPoint.getType() == ContactPointType.Jid) {
                ca.chooseAccount("Chat using...", contactPoint.getNormalizedValue(), new ChatContactCallback(this, ca));
            } else {
                contact.setActiveContactPoint(contactPoint);
                ca.openChat();
            }
        }; break;
        case 62: {
            final List calls = findRelatedEvents();
            // An empty related list does nothing, so no dialog is shown.
            if (!calls.isEmpty()) {
                final XmppService xs = ElderixApplication.getXmppService();
                if (xs != null) {
                    // With the service present but inactive, a warning is shown and nothing is
                    // deleted. Without a service, the confirmation is still shown.
                    if (!xs.isUniverseActive()) {
                        final String msg = getResources().getString(R.string.no_network_alert_text).replace("{what}", "Can't clear history");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ElderixTabsMain.getInstance());
                        builder.setMessage(msg)
                            .setTitle(R.string.no_network_alert_title)
                            .setCancelable(true);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                        return intercepted;
                    }
                }
                final AlertDialog.Builder dlg = DialogBuilders.createDialogBuilder(getActivity());
                final AlertDialog confirmDialog = dlg.create();
                confirmDialog.setTitle("Delete Call Log");
                // Example: three related events give "delete call history for 3 calls ?", and one
                // gives "1 call".
                confirmDialog.setMessage("Are you sure you want to delete call history for " + calls.size() + (calls.size() > 1 ? " calls" : " call") + " ?");
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new ClearCallsClickListener(this, calls));
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (android.content.DialogInterface.OnClickListener)null);
                confirmDialog.show();
            }

        }; break;
        case 51: {
            // initViews is called before showContact, so this screen is left before the contact is
            // opened.
            activity.initViews();
            ElderixTabsMain ctm = ElderixTabsMain.getInstance();
            if (ctm != null) {
                ctm.showContact(contact);
            }
                        
        }; break;
        case 52: {
            // The local variable shadows the contact field; it is the platform's insert-contact
            // intent.
            final Intent contact = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
            final String rawNumber = recentEvent.getMessage().getPhoneNumber().getRawNumber();
            contact.putExtra("phone", rawNumber);
            // Request code 1000 is the one matched in onActivityResult.
            startActivityForResult(contact, 1000);
        }; break;
        default:
            break;
        }
        intercepted = super.onOptionsItemSelected(item);
        return intercepted;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 1000:
                {
                    // A cancelled or empty result, or a null URI, leaves the contact unchanged.
                    if ((data != null) && (data.getData() != null))
                    {
                        final PhoneNumber contactPoint = recentEvent.getMessage().getPhoneNumber();
                        if (contactPoint != null) {
                            final ContactsLoader contactsModule = ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
                            // The chosen system contact replaces the child holding this number;
                            // the bunch is then no longer marked visible and takes the new names.
                            final NumberContact c = contactsModule.queryContact(activity, data.getData());
                            contact.removeChildContaining(contactPoint);
                            contact.replaceChild(c);
                            contact.visible = false;
                            contact.renameAll(activity, c);
                            // Returns to the main views after binding, so this screen is not
                            // refreshed in place.
                            activity.initViews();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            String id = args.getString("ContactID");
            String gid = args.getString("ContactGID");
            // ContactID wins when both keys exist; a group id is only tried without it.
            if (id != null) {
                this.contact = ContactManager.INSTANCE.findContactById(id);
            } else if (gid != null) {
                this.contact = ContactManager.INSTANCE.getGroup(gid);
            }
            // getLong returns 0 when the key is missing, and that 0 is passed to findById.
            long sequenceId = args.getLong("RecentsEventID");
	        recentEvent = CallHistory.INSTANCE.findById(sequenceId);

        }

        // With either value missing, the activity leaves this screen; onCreateView and onStart
        // check for null again.
        if ((contact == null) || (recentEvent == null)) {
            LOG.warn("got no contact or no event for details");
            activity.initViews();
        }
    }

    @Override
    public final void onUniverseReady() {
        finishPending = true;
    }

    @Override
    public final void onOnline() {
    }

    @Override
    protected final String getActionBarTitle()
    {
        if(contact != null)
        {
            // Example: a visible contact with an event gives "Call log for" plus the event's
            // display name.
            return "Call log for " + (contact.visible && recentEvent != null ? recentEvent.getDisplayName() : contact.getDisplayName());
        }
        return "Call log";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the universe is ready, the screen is left at the next resume, and no listener is
        // added.
        if (finishPending) {
            activity.initViews();
        } else {
            // The overlay is shown here and cleared in onPause only for accounts that are not new;
            // both checks use the same flag.
            if (!AppSettings.instance.isNewTktnAccount()) {
                LoadingOverlay.showOverlay();
            }
            if (contact != null) {
                contact.addListener("fav-changed", contactListener);
            }
        }
    }

    @Override
    public void onPause() {
        if (!AppSettings.instance.isNewTktnAccount()) {
            LoadingOverlay.clearOverlay();
        }
        super.onPause();
        // The "fav-changed" listener is removed on every pause, even when onResume skipped adding
        // it.
        if (contact != null) {
            contact.removeListener("fav-changed", contactListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
    }

    @Override
    public void onDestroy() {
        // rootView exists only after onCreateView; clearing the avatar's contact releases it from
        // the contact.
        if (rootView != null) {
            ((AvatarImage)rootView.findViewById(R.id.contact_picture)).setContact((ContactBunch) null);
        }
        // Removal runs even when registration was skipped in onCreateView.
        CallHistory.INSTANCE.removeListener(recentsListener);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        LOG.info("Processing click on whole recents details row: {}", v);
        // The whole contact-point row calls the event's own contact point; onCreateView registered
        // this click.
        makeCall(recentEvent.getMessage());
    }

    /**
     * Keeps the events of recentEvent's thread that are not hidden and are not recentEvent itself,
     * sorted by newestFirst. Example: an event whose thread has two earlier visible calls yields
     * those two, newest first.
     */
    private List findRelatedEvents() {
        final List result = new ArrayList();
        final List tempList = new ArrayList();
        for (final Iterator<Conversation> i = CallHistory.INSTANCE.conversations.iterator(); i.hasNext();) {
            final Conversation e = i.next();
            if (!e.isHidden() && e.isSameThread(recentEvent) && (e != recentEvent)) {
                tempList.add(e);
            }
        }
        Collections.sort(tempList, Conversation.newestFirst);
        result.addAll(tempList);
        return result;
    }

    /**
     * Needs favoriteMark from onCreateView; it is also called by FavoriteChangeListener.
     */
    final void updateFavoriteIcon() {
        if (contact.isFavorite()) {
            favoriteMark.setImageDrawable(ContactFragments.favoriteStarOn);
        } else {
            favoriteMark.setImageDrawable(ContactFragments.favoriteStarOff);
        }
    }

    private void makeCall(final ContactPoint contactPoint) {
        LOG.info("Should make call to {}", contactPoint.getValue());
        ContactActions ca = new ContactActions(activity, contact);
        ca.setSkipPicker(true);
        RecentsFragment.applyExtras(ca, recentEvent, contact);
        // The account is taken from the session matching the event's key, or null when no session
        // matches.
        AccountSession world = ElderixApplication.getXmppService().findWorld(recentEvent.getKey());
        ca.setAccount(world != null ? world.host : null);
        // Jid points make the user pick an account first, and CallContactCallback continues after
        // the pick; other points open the invite list at once.
        if (contactPoint.getType() == ContactPointType.Jid) {
            ca.chooseAccount("Call using...", contactPoint.getNormalizedValue(), new CallContactCallback(this, ca));
        } else {
            contact.setActiveContactPoint(contactPoint);
            ca.openInviteList();
        }
    }

    /**
     * Called by CountChangeListener on every call-history event; a new adapter replaces the old
     * one.
     */
    protected final void refreshList() {
        adapter = new CallLogAdapter(activity, findRelatedEvents());
        setListAdapter(adapter);
    }

    /**
     * The dialog has an empty title and the subject as its message; Invite emails the address, and
     * Cancel only closes the dialog.
     */
    public static void showInviteDialog(final String address, final String subject, final Context context) {
        final AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(context);

        builder.setTitle("");
        builder.setMessage(subject);

        builder.setNegativeButton("Cancel", null);

        builder.setPositiveButton("Invite", new InviteClickListener(context, address));

        builder.create().show();
    }
}

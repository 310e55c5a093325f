/*
 * Shows the details of one contact (name, avatar, favourite star, invite controls and a list of
 * call and chat entries), plus option-menu actions on it. The contact is looked up in onCreate
 * from the id stored by newInstance, so it can be null; onActivityCreated and onResume then hand
 * control back through activity.initViews(). reloadItems builds the list from the contact's points
 * and hands it to ContactAdapter; it runs in onStart and again whenever contactListener fires.
 * Menu choices either start an editor or ringtone screen, whose result arrives in
 * onActivityResult, or delete the contact's children after a confirmation dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import com.elderix.intandroid.ui.login.LoadingOverlay;
import com.elderix.intandroid.ui.settings.RingtoneSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactFragments extends BaseListFragment {
    /**
     * Also used by ContactAdapter for its click logging.
     */
    static final Logger LOG = LoggerFactory.getLogger(ContactFragments.class.getSimpleName());
    /**
     * Static, so every instance shares the same two star drawables.
     */
    public  static Drawable favoriteStarOn;
    public  static Drawable favoriteStarOff;

    /**
     * Request codes tell onActivityResult which started activity is returning; the two ringtone
     * codes also pick the RingtoneType stored there.
     */
    private static final int RINGTONE_REQUEST_CODE = 1000;
    private static final int CONTACT_EDIT_REQUEST_CODE = 1001;
    private static final int NOTIFICATION_RINGTONE_REQUEST_CODE = 1002;

    /**
     * Ids for the items added in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
     */
    private static final int MENU_EDIT_CONTACT = 21;
    private static final int MENU_DELETE_CONTACT = 24;
    private static final int MENU_RINGTONE = 25;
    private static final int MENU_TEXT_TONE = 26;
    private static final int MENU_CALL = 27;
    private static final int MENU_CHAT = 28;

    /**
     * Set in onCreate; it is null when the stored id is no longer found, so several lifecycle
     * methods test it first.
     */
    ContactBunch contact;
    /**
     * Also read by ContactAdapter as host.activity to build ContactActions.
     */
    ElderixFragmentActivity activity;
    /**
     * Inflated in onCreateView and kept so that contactListener and onDestroy can reach its views.
     */
    View rootView;

    static {
        // Loaded once when the class is initialised, through the application context rather than
        // any fragment's activity.
        favoriteStarOn = ElderixApplication.getAppContext().getResources().getDrawable(R.drawable.favorite_star_on);
        favoriteStarOff = ElderixApplication.getAppContext().getResources().getDrawable(R.drawable.favorite_star_off);
    }

    /**
     * Set by onUniverseReady; once it is true, onResume returns to the activity instead of
     * attaching listeners.
     */
    private boolean finishOnResume = false;

    private EditText dummyBox = null;

    /**
     * HeaderItem, CallItem and ChatItem rows rebuilt in place by reloadItems; the adapter receives
     * this same list.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Found in setupViews; updateFavoriteIcon assumes it is already set.
     */
    private ImageView favoriteMark = null;

    public static ContactFragments newInstance(ContactBunch contact) {
        // Only the id string is stored, so onCreate must resolve it through ContactManager again,
        // including after the fragment is recreated.
        final ContactFragments details = new ContactFragments();
        final Bundle args = new Bundle(1);
        args.putString("ContactID", contact.getIdString());
        details.setArguments(args);
        return details;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no contact there is nothing to show, so control goes back to the activity.
        if (contact == null) {
            LOG.warn("got no contact for details");
            activity.initViews();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a ElderixFragmentActivity; every
        // later use of activity relies on this type.
        this.activity = (ElderixFragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated even without a contact, so the fragment always returns a view.
        rootView = inflater.inflate(R.layout.contact_details_frame, container, false);

        if (contact == null) {
            return rootView;
        }

        dummyBox = (EditText) rootView.findViewById(R.id.dummyBox);
        // The dummy box stays visible only on tablets.
        if (dummyBox != null && !AppSettings.isTablet())
            dummyBox.setVisibility(View.GONE);

        Button inviteBtn = (Button) rootView.findViewById(R.id.invite_button);
        inviteBtn.setTypeface(AppFont.ubuntuMedium.getTypeface(activity));

        AvatarImage image = (AvatarImage) rootView.findViewById(R.id.contact_picture);
        image.setContact(contact);
        setupViews(rootView);
        rootView.findViewById(android.R.id.list);
        contact.canOfferLinkedAlternative();
        setMenuVisibility(true);
        ViewGroup actionBox = (ViewGroup) rootView.findViewById(R.id.action_buttons_container);
        // the result is not used: the action box is always hidden
        AppSettings.isCallRecordingSupported();
        actionBox.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public final void onUniverseReady() {
        // Detaches the list and flags the fragment so that the next onResume leaves through
        // activity.initViews().
        setListAdapter(null);
        finishOnResume = true;
    }

    @Override
    public final void onOnline() {
    }

    final void reloadItems() {
        // The adapter is detached before items is cleared, and a new one is attached once the list
        // has been rebuilt.
        setListAdapter(null);
        items.clear();
        // should preserve order: Phones are first, then others
        List<ContactPoint> contacts = new ArrayList<>();
        final List<ContactPoint> phones = contact.getContactPoints(ContactAction.Call);
        for (ContactPoint phone : phones) {
            // Only Phone and GUID points from the call list become CallItems, and only if
            // isDuplicate finds no match among the points already added.
            if ((phone.getType() == ContactPointType.Phone || phone.getType() == ContactPointType.GUID)
                    && !isDuplicate(contacts, phone)) {
                // items was just cleared, so a header is added only before the first call row.
                if (items.isEmpty())
                    items.add(new HeaderItem());
                items.add(new CallItem(phone));
                contacts.add(phone);
            }
        }
        // hasChats stays true until the first chat row is added, which gives the chat section
        // exactly one header.
        boolean hasChats = true;
        final List<ContactPoint> chats = contact.getContactPoints(ContactAction.Chat);

        for (ContactPoint phone : chats) {
            // Chat rows take only Jid and Facebook points; contacts already holds the call points,
            // so a chat point that isDuplicate matches against them is dropped.
            if ((phone.getType() == ContactPointType.Jid || phone.getType() == ContactPointType.Facebook)
                    && !isDuplicate(contacts, phone)) {
                if (hasChats) {
                    hasChats = false;
                    items.add(new HeaderItem());
                }
                items.add(new ChatItem(phone));
                contacts.add(phone);
            }
        }

        // A fresh adapter is built over the shared items list.
        setListAdapter(new ContactAdapter(this, items));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            final String c = args.getString("ContactID");
            // The contact may be null if the id is no longer known; the lifecycle methods guard
            // against that.
            this.contact = ContactManager.INSTANCE.findContactById(c);
            if (this.contact != null) {
                this.contact.linkAllAccounts();
            }
        }
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart keeps the list current each time the fragment becomes visible
        // again, not only on first creation; without a contact (see onActivityCreated) there is
        // nothing to list.
        if (contact != null)
            reloadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending finish from onUniverseReady or a missing contact returns control to the
        // activity. Otherwise favoriteListener is attached here and removed again in onPause.
        if (finishOnResume || contact == null)
            activity.initViews();
        else {
            // start listening on contacts state changes
            // and update item statuses
            if (!AppSettings.instance.isNewTktnAccount())
                LoadingOverlay.showOverlay();
            contact.addListener("fav-changed", favoriteListener);
            contact.registerListener(contactListener);
        }
    }

    @Override
    protected final String getActionBarTitle() {
        return this.contact.getDisplayName();
    }

    @Override
    public void onPause() {
        // The overlay is cleared under the same isNewTktnAccount() test that showed it in
        // onResume.
        if (!AppSettings.instance.isNewTktnAccount())
            LoadingOverlay.clearOverlay();

        super.onPause();
        // remove listening when fragment is not visible
        if (contact != null)
            contact.removeListener("fav-changed", favoriteListener);
        if (AppSettings.instance.isNewTktnAccount())
            DidCache.INSTANCE.removeListener(contactListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // rootView is still null if onCreateView never ran; otherwise the avatar is detached from
        // the contact.
        if (rootView != null) {
            final AvatarImage target = (AvatarImage) rootView.findViewById(R.id.contact_picture);
            target.setContact((ContactBunch) null);
        }
        super.onDestroy();
    }

    private static boolean isDuplicate(List<ContactPoint> contacts, ContactPoint contact) {
        // A candidate is a duplicate if it is a Jid whose normalized value equals that of a Jid
        // already listed, or if its normalized value is a phone address that parses to a
        // PhoneNumber2 equal to a listed Phone point's number. When it is not a phone address,
        // phone stays null and only the Jid test applies. Example: with one Phone point listed, a
        // GUID point whose value parses to the same number returns true.
        boolean isPhone = MessageUtils.isPhoneAddress(contact.getNormalizedValue());
        PhoneNumber2 phone = null;
        if (isPhone)
            phone = PhoneNumber2.fromRaw(contact.getNormalizedValue());
        // The loop returns on the first match, so an empty list always yields false.
        for (ContactPoint cp : contacts) {
            if (cp.getType() == contact.getType() && contact.getType() == ContactPointType.Jid
                    && cp.getNormalizedValue().equals(contact.getNormalizedValue()))
                return true;
            if (isPhone && cp.getType() == ContactPointType.Phone && cp.getPhoneNumber().equals(phone))
                return true;
        }
        return false;
    }

    final void updateFavoriteIcon() {
        // Called from setupViews after favoriteMark is found, and from favoriteListener on each
        // "fav-changed" event.
        if (contact.isFavorite()) {
            favoriteMark.setImageDrawable(favoriteStarOn);
        } else {
            favoriteMark.setImageDrawable(favoriteStarOff);
        }
    }

    private void setupViews(View root) {
        Context context = root.getContext();
        final TextView nameValue = (TextView) root.findViewById(R.id.nameValue);
        nameValue.setText(contact.getDisplayName());
        final Typeface boldTypeface = AppFont.semibold.getTypeface(context);
        nameValue.setTypeface(boldTypeface);
        View insignia = root.findViewById(R.id.in_hoc_signo);
        Button invite = (Button) root.findViewById(R.id.invite_button);
        View info = root.findViewById(R.id.why_invite);

        DialogBuilders.applyTypeface(context, insignia, null);
        DialogBuilders.applyTypeface(context, info, null);

        // Both hint views start hidden; only when isNewTktnAccount() is true is one of them shown,
        // chosen by canOfferLinkedAlternative().
        insignia.setVisibility(View.GONE);
        info.setVisibility(View.GONE);

        // The invite button is shown only when no linked alternative can be offered.
        invite.setVisibility(contact.canOfferLinkedAlternative() ? View.GONE : View.VISIBLE);

        if (AppSettings.instance.isNewTktnAccount()) {
            info.setVisibility(contact.canOfferLinkedAlternative() ? View.GONE : View.VISIBLE);
            insignia.setVisibility(contact.canOfferLinkedAlternative() ? View.VISIBLE : View.GONE);
        }
        // The info view and the invite button both start the same invite flow through showActions.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions();
            }
        });
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions();
            }
        });

        // setupViews also runs on every contactListener event; setOnClickListener replaces the
        // earlier listener rather than adding another.
        favoriteMark = (ImageView) root.findViewById(R.id.favoriteMark);
        favoriteMark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This flips the flag on the contact and its children. The icon is updated later by favoriteListener
                // when the "fav-changed" event arrives.
                contact.propagateFavorite(!contact.isFavorite());
            }
        });
        // Sets the star from the current state right away; later changes come through
        // favoriteListener.
        updateFavoriteIcon();

    }

    final void showActions() {
        new ContactActions(activity, contact).inviteVia();
    }

    /**
     * Attached in onResume under "fav-changed"; events of other types are ignored.
     */
    private final BunchListener<ContactBunch> favoriteListener = new BunchListener<ContactBunch>() {
        @Override
        public final void onEvent(String type, ConnectionEvent message) {
            if (type.equals("fav-changed")) {
                updateFavoriteIcon();
            }
        }
    };

    /**
     * Any event it receives, whatever its type, rebuilds the header views and the list on the UI
     * thread.
     */
    private final BunchListener<DidCache> contactListener = new BunchListener<DidCache>() {
        @Override
        public final void onEvent(String type, ConnectionEvent message) {
            UiThreads.runOnUi(new Runnable() {
                @Override
                public final void run() {
                    // The list is reloaded even when no view has been created.
                    if (rootView != null) {
                        setupViews(rootView);
                    }
                    reloadItems();
                }
            }, true);

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are added only for the current tab, and only once both activity and contact are
        // set.
        if (isCurrentTab() && activity != null && contact != null) {
            MenuItem item = menu.add(Menu.NONE, MENU_CALL, Menu.NONE, "Call");
            item.setIcon(R.drawable.actionbar_call);
            item.setShowAsAction(MessageUtils.showAsActionFlags());
            item = menu.add(Menu.NONE, MENU_CHAT, Menu.NONE, "Send Message");
            item.setIcon(R.drawable.actionbar_chat);
            item.setShowAsAction(MessageUtils.showAsActionFlags());

            ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
            // Edit is offered only when ContactsLoader finds a Google account.
            if (ContactsLoader.getGoogleAccount(activity) != null) {
                menu.add(Menu.NONE, MENU_EDIT_CONTACT, Menu.NONE, "Edit contact")
                    .setIcon(android.R.drawable.ic_menu_edit);
            }

            menu.add(Menu.NONE, MENU_DELETE_CONTACT, Menu.NONE, "Delete Contact")
                .setIcon(android.R.drawable.ic_menu_delete);
            // The ringtone items appear only when some contact point yields a key, and
            // onOptionsItemSelected looks that key up again before starting the picker.
            String key = findRingtoneKey();
            if (key != null) {
                menu.add(Menu.NONE, MENU_RINGTONE, Menu.NONE, "Set Ringtone");
                menu.add(Menu.NONE, MENU_TEXT_TONE, Menu.NONE, "Set Texting Tone");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Resolved up front, but only the edit branch uses it.
        final ContactsLoader loader = ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
        switch (item.getItemId()) {
            case MENU_CALL:
                new ContactActions(activity, contact).openInviteList();
                break;
            case MENU_CHAT:
                new ContactActions(activity, contact).openChat();
                break;
            case MENU_RINGTONE:
            case MENU_TEXT_TONE: {
                final Intent intent = new Intent(activity, RingtoneSettings.class);
                final String key = findRingtoneKey();
                if (key != null) {
                    // The request code decides both the type and where the result goes. Example:
                    // Set Texting Tone uses NotificationIn and NOTIFICATION_RINGTONE_REQUEST_CODE,
                    // and sends that type's current ringtone for the key as "c-r" along with the
                    // type's ordinal.
                    RingtoneType type = (item.getItemId() == MENU_RINGTONE) ? RingtoneType.CallRingtone : RingtoneType.NotificationIn;
                    Uri r = Ringtones.INSTANCE.getRingtoneUri(key, type);
                    final String strUri = r == null ? null : r.toString();
                    intent.putExtra("c-r", strUri); // current-ringtone
                    intent.putExtra("per-c", true);
                    intent.putExtra("ringtone-type", type.ordinal());
                    startActivityForResult(intent, item.getItemId() == MENU_RINGTONE ? RINGTONE_REQUEST_CODE : NOTIFICATION_RINGTONE_REQUEST_CODE);
                }
                break;
            }
            case MENU_EDIT_CONTACT: {
                // Edits the NumberContact child with the highest contactId; when there is none, it
                // uses one that the loader finds or creates for the contact's ContactRequest
                // child.
                final NumberContact primary = getPrimaryContact();
                NumberContact editable = primary != null
                        ? primary
                        : loader.findOrCreateContact(activity, (ContactRequest) contact.findChild(ContactRequest.class));
                // Only a positive contactId forms a contact URI; otherwise nothing starts.
                if (editable != null && !(editable.contactId <= 0)) {
                    final Intent intent = new Intent(Intent.ACTION_EDIT);
                    // The URI is kept in contactUri because the editor may return no data intent,
                    // and onActivityResult then falls back to it.
                    contactUri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + editable.contactId);
                    intent.setData(contactUri);
                    ElderixApplication.signedOutFlag = true;
                    startActivityForResult(intent, CONTACT_EDIT_REQUEST_CODE);
                }
                break;
            }
            case MENU_DELETE_CONTACT:
                AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(activity);
                builder.setTitle(R.string.delete_contact_confirm_title);
                builder.setMessage(R.string.delete_contact_confirm_text);
                builder.setPositiveButton(R.string.delete_contact_confirm_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Children are gathered into a set first, so the loop below removes them
                        // from contact only after the visit has finished.
                        Set<Contact> children = new HashSet<Contact>();
                        contact.forEachChild(Contact.class, new ChildVisitor() {
                            @Override
                            public final VisitResult apply(Object item) {
                                Contact data = (Contact) item;
                                children.add(data);
                                return VisitResult.CONTINUE;
                            }
                        });
                        for (Contact data : children) {
                            if (data instanceof NumberContact) {
                                ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
                                // Device contacts are deleted right away through ContactsLoader.
                                ContactsLoader.deleteContact(activity, (NumberContact) data);
                            } else if (data instanceof ContactRequest) {
                                final ContactRequest request = (ContactRequest) data;
                                final ContactNameUpdater updater = request.presence.findChild(ContactNameUpdater.class);
                                // Removal through the ContactNameUpdater can throw IOException; it
                                // runs in the background, and a failure posts a toast back on the
                                // UI thread.
                                UiThreads.instance.executeInBackground(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // update, running in background
                                        try {
                                            updater.removeItem(request);
                                        } catch (IOException ex) {
                                            // but failed
                                            UiThreads.runOnUi(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    ElderixApplication.showToast("Failed to delete " + request.getJid(), 0);
                                                }
                                            }, true);
                                        }
                                    }
                                });
                            }
                            // Each child is removed from the contact at once, whether or not its
                            // background removal later succeeds.
                            contact.removeChild(data);
                        }
                        // The contact itself leaves ContactManager only when no children remain.
                        if (contact.hasNoChildren()) {
                            ContactManager.INSTANCE.removeContact(contact);
                        }
                        activity.initViews();
                    }
                });
                builder.setNegativeButton(R.string.delete_contact_confirm_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
                break;
            default:
                break;
        }

        // Every choice, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * URI of the contact sent to the editor, held until the edit result arrives.
     */
    private Uri contactUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            final ContactsLoader loader = ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
            switch (requestCode) {
                case CONTACT_EDIT_REQUEST_CODE: {
                    // The editor's returned URI takes priority over the one saved when the edit
                    // started; the saved one is cleared either way.
                    Uri uri = null;
                    if (data != null)
                        uri = data.getData();
                    else
                        uri = contactUri;
                    contactUri = null;
                    if (uri != null) {
                        final NumberContact newContact = loader.queryContact(activity, uri);
                        if (newContact != null && contact != null) {
                            // The name is compared before the old primary NumberContact is removed
                            // from the contact.
                            boolean nameChanged = !StringUtils.areEqual(newContact.getName(), contact.getDisplayName());
                            // If that was the only child, the whole contact is removed; otherwise
                            // every child is renamed when the name changed. The edited contact is
                            // then reloaded from its URI.
                            contact.removeChild(getPrimaryContact());
                            if (contact.hasNoChildren()) {
                                ContactManager.INSTANCE.removeContact(contact);
                            } else if (nameChanged) {
                                contact.renameAll(activity, newContact);
                            }
                            loader.loadContactsAsync(activity, uri);
                            activity.initViews();
                        }
                    }
                    break;
                }
                case NOTIFICATION_RINGTONE_REQUEST_CODE:
                case RINGTONE_REQUEST_CODE: {
                    // A successful result with no data carries no ringtone, so the user is told
                    // and nothing is stored.
                    if (data == null) {
                        LOG.warn("We expect with selected ringtone intent here, but got none!");
                        ElderixApplication.showToast("Have not received ring-tone", 0);
                        break;
                    }
                    // The chosen ringtone comes back as "s-r" and is stored under every contact
                    // point's key, formatted or normalized depending on isNewTktnAccount(); points
                    // without such a value are skipped.
                    String ringtoneUri = data.getStringExtra("s-r");
                    RingtoneType type = (requestCode == RINGTONE_REQUEST_CODE) ? RingtoneType.CallRingtone : RingtoneType.NotificationIn;
                    final List<ContactPoint> list = contact.getContactPoints(ContactAction.Any);
                    for (ContactPoint cp : list) {
                        if (AppSettings.instance.isNewTktnAccount()) {
                            if (cp.getFormattedValue() != null)
                                Ringtones.setRingtoneFor(ringtoneUri, cp.getFormattedValue(), type);
                        } else {
                            if (cp.getNormalizedValue() != null)
                                Ringtones.setRingtoneFor(ringtoneUri, cp.getNormalizedValue(), type);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private String findRingtoneKey() {
        // Returns the first non-null key among the contact's points, chosen by the same
        // isNewTktnAccount() test that onActivityResult uses, or null when no point has one.
        final List<ContactPoint> list = contact.getContactPoints(ContactAction.Any);
        String key = null;
        for (ContactPoint cp : list) {
            if (AppSettings.instance.isNewTktnAccount()) {
                if (cp.getFormattedValue() != null) {
                    key = cp.getFormattedValue();
                    break;
                }
            } else {
                if (cp.getNormalizedValue() != null) {
                    key = cp.getNormalizedValue();
                    break;
                }
            }
        }
        return key;
    }

    /**
     * Cached result of getPrimaryContact; once it is set, it is never recomputed.
     */
    NumberContact primaryContact = null;

    private NumberContact getPrimaryContact() {
        if (primaryContact != null)
            return primaryContact;
        // keeps the child with the highest contact id
        contact.forEachChild(NumberContact.class, new ChildVisitor() {
            @Override
            public final VisitResult apply(Object item) {
                final NumberContact _item = (NumberContact) item;
                // Strict comparison keeps the first of equal ids. Example: children with contactId
                // 3, 9 and 5 leave 9; with no NumberContact child the result stays null.
                if (primaryContact == null || _item.contactId > primaryContact.contactId)
                    primaryContact = _item;
                return VisitResult.CONTINUE;
            }
        });
        return primaryContact;
    }
}

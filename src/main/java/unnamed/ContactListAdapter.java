/*
 * Adapts a filtered, sorted collection of ContactBunch items to contact rows for a list with an A
 * to Z plus '#' fast-scroll index and a pinned section header. getView inflates one of two row
 * layouts, binds the contact through a ContactViewHolder, and shows a section title only on the
 * first row of each section. Sections come from getSectionForPosition, which reads a name's
 * initial, and section starts come from getPositionForSection, which asks the sorted collection
 * where a probe name would go. getHeaderViewType and configurePinnedHeader serve a
 * PinnedHeaderListView, whose header position onScroll keeps current.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import com.elderix.intandroid.ui.contactlist.PinnedHeaderListView;

public final class ContactListAdapter extends ProgressListAdapter<ContactBunch> implements android.widget.AbsListView.OnScrollListener, android.widget.SectionIndexer, PinnedHeaderAdapter
{

    /**
     * One-character label per section letter, built in the static block; getSections returns it
     * and the pinned header shows it.
     */
    private static final String SECTION_LABELS[];
    /**
     * Section alphabet: indexes 0 to 25 are A to Z, and index 26 is '#', which collects names
     * starting with a digit or '+'.
     */
    private static final char SECTION_LETTERS[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();
    private final static int SECTION_COUNT;
    /**
     * Same alphabet as SECTION_LETTERS; getSectionForPosition matches initials against this one,
     * so both must keep the same content and order.
     */
    private final static CharSequence SECTION_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private final LayoutInflater inflater;
    public boolean inviting;
    /**
     * Passed to ContactViewHolder.bind and set only from the system contact display order in the
     * constructor.
     */
    private boolean lastNameFirst;
    public boolean loading;
    private final int headerBackgroundColor;
    private final int headerTextColor;

    /**
     * If this flag, showHeaderSpace or inviting is set when a row is inflated, getView uses the
     * checkbox layout without the avatar popup.
     */
    public boolean showSectionHeader;
    public boolean showHeaderSpace;
    /**
     * When true, sections are keyed by last name instead of first name.
     */
    public boolean useAltName;
    /**
     * Created on the first avatar tap and then shared by every row; each tap re-anchors it and
     * adds that contact's actions.
     */
    ContactPopupMenu contextMenu;

    /**
     * Turns deferred notifications off once the roster-loaded message arrives; any other key is
     * ignored.
     */
    private final EventListener2 rosterListener = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap changed, final String key) {
            if (key.equals("allrostersloaded.megaroster")) {
                setDeferNotifications(false);
            }
        }
    };

    static {
        // Each letter becomes its own String so getSections can return an Object array of labels;
        // SECTION_COUNT ends up as 27.
        final int length = ContactListAdapter.SECTION_LETTERS.length;
        final String[] section_LABELS = new String[length];
        for (int i = 0; i<length; ++i) section_LABELS[i] = Character.toString(ContactListAdapter.SECTION_LETTERS[i]);
        SECTION_LABELS = section_LABELS;
        SECTION_COUNT = ContactListAdapter.SECTION_LETTERS.length;
    }

    /**
     * Registers with MessageDispatcher here; dispose must be called to unregister, or the listener keeps
     * this adapter reachable.
     */
    public ContactListAdapter(final Context ctx, final FilteredArrayCollection<ContactBunch> items, final ComparatorSearch<ContactBunch> itemSearch, final Filter<ContactBunch> itemFilter, final String[] changeKeys) {

        super(ctx, items, itemSearch, itemFilter, changeKeys, true);

        this.showSectionHeader = false;
        this.showHeaderSpace = false;
        this.lastNameFirst = false;
        this.useAltName = false;

        this.inviting = false;

        MessageDispatcher.instance.register(this.rosterListener, "allrostersloaded.megaroster", null);
        this.inflater = (LayoutInflater)ctx.getSystemService("layout_inflater");

        try {
            // Value 1 keeps first name first and 2 selects last name first; any other value, or a
            // missing setting caught below, leaves the default of false.
            final int displayOrder = Settings.System.getInt(ctx.getContentResolver(), "android.contacts.DISPLAY_ORDER");
            if (displayOrder == 1) {
                this.lastNameFirst = false;
            }
            else if (displayOrder == 2) {
                this.lastNameFirst = true;
            }
        }
        catch (Settings.SettingNotFoundException ex) {}

        // Resolved once here because configurePinnedHeader derives translucent variants from these
        // two colors.
        this.headerBackgroundColor = ctx.getResources().getColor(R.color.pinned_header_background);
        this.headerTextColor = ctx.getResources().getColor(R.color.pinned_header_text);
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(final int n) {
        // Row 0 gets its own view type, so the list never gives row 0 a view recycled from another
        // row, or the reverse.
        return (n == 0) ? 0 : 1;
    }

    public final View getView(final int n, View rowView, final ViewGroup viewGroup) {
        // With no backing items the passed view is returned unchanged, and it may be null.
        if (this.getItems() == null) {
            return rowView;
        }

        final Context context = this.context;
        final ContactBunch itemAt = this.getItemAt(n);

        this.isSectionStart(n);
        ContactViewHolder holder;
        // The flags are read only when a row is inflated; a recycled row keeps whichever layout it
        // was created with.
        if (rowView == null) {
            if (this.showSectionHeader || this.showHeaderSpace || this.inviting) {
                // The checkbox layout has no badge, extra text or root container lookup, and
                // extraView is not assigned here, so the extraView checks below find nothing to
                // set on these rows.
                rowView = this.inflater.inflate(R.layout.contacts_list_item_section_header_inviting, viewGroup, false);
                holder = new ContactViewHolder();
                holder.avatar = (AvatarImage)rowView.findViewById(R.id.contact_picture);
                holder.badgeView = null;
                holder.inviteCheckBox = (CheckBox)rowView.findViewById(R.id.contact_checked);
            }
            else {
                rowView = this.inflater.inflate(R.layout.contacts_list_item_section_header, viewGroup, false);
                holder = new ContactViewHolder();
                holder.avatar = (AvatarImage)rowView.findViewById(R.id.contact_picture);
                holder.badgeView = (ImageView)rowView.findViewById(R.id.ever_seen_phone);
                holder.extraView = (TextView)rowView.findViewById(R.id.topmost_header);
                holder.rootView = (ViewGroup)rowView.findViewById(R.id.item_container);
                final View itemView = rowView;
                // Tapping the avatar opens a popup with the contact's call and chat actions
                holder.avatar.setOnClickListener(new View.OnClickListener() {

                    public void onClick(final View v)
                    {
                        // The holder is read from the row's tag at tap time, so the popup acts on
                        // whichever contact the recycled row shows now.
                        final ContactViewHolder contactViewHolder = (ContactViewHolder)itemView.getTag();
                        final ContactBunch contact = contactViewHolder.getContact();

                        // Anchor is the avatar's bounds in window coordinates, e.g. a 48 by 48
                        // avatar at (16, 200) gives the rectangle (16, 200, 64, 248).
                        int[] drawnXY = new int[2];
                        v.getLocationInWindow(drawnXY);
                        Rect aRect = new Rect(
                                drawnXY[0],
                                drawnXY[1],
                                drawnXY[0] + v.getWidth(),
                                drawnXY[1] + v.getHeight());

                        if (contextMenu == null) {
                            contextMenu = new ContactPopupMenu(context, v);
                        }
                        contextMenu.setAnchorRect(aRect);
                        // Each tap calls prepare and then adds only the actions this contact has
                        // contact points for, so a contact with neither call nor chat points gets
                        // no items added.
                        contextMenu.prepare();

                        if (!contact.getContactPoints(ContactAction.Call).isEmpty()) {
                            contextMenu.addItem(context.getResources().getDrawable(
                                    android.R.drawable.sym_action_call), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new ContactActions(context, contact).openInviteList();
                                    contextMenu.dismiss();
                                }
                            });
                        }

                        if (!contact.getContactPoints(ContactAction.Chat).isEmpty()) {
                            contextMenu.addItem(context.getResources().getDrawable(
                                    R.drawable.ic_list_action_chat), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // While inviting, the chat action does nothing and leaves the
                                    // popup open.
                                    if (!inviting) {
                                        new ContactActions(context, contact).openChat();
                                        contextMenu.dismiss();
                                    }
                                }
                            });
                        }

                        contextMenu.show();
                    }
                });
            }
            holder.detailView = (TextView)rowView.findViewById(R.id.section_name);
            holder.nameView = (TextView)rowView.findViewById(R.id.contact_name);
            holder.subtitleView = (TextView)rowView.findViewById(R.id.contact_status_message);
            // Typefaces are set once per inflated row and stay in place when the row is recycled.
            holder.nameView.setTypeface(AppFont.regular.getTypeface(context));
            holder.subtitleView.setTypeface(AppFont.regular.getTypeface(context));
            holder.detailView.setTypeface(AppFont.ubuntuMedium.getTypeface(context));
            if (holder.extraView != null) {
                holder.extraView.setTypeface(AppFont.regular.getTypeface(context));
            }
            rowView.setTag(holder);
            // Each holder is added as a listener only once, when its row is created; recycled rows
            // do not add it again.
            this.addListener(holder);

        }
        else {
            holder = (ContactViewHolder)rowView.getTag();
            // A recycled holder is given the new item before bind runs below.
            holder.releaseContact(itemAt);
        }

        if (holder.extraView != null) {
            // The number line shows only on row 0, for the account type checked here, outside the
            // large layout and with a non-empty device id; otherwise it is set GONE so it
            // disappears once these conditions stop holding.
            if (n == 0 && AppSettings.instance.isNewTktnAccount() && !AppSettings.isLargeLayout() &&
                    !StringUtils.isEmpty(UserSettings.instance.getDeviceId()))
            {
                holder.extraView.setVisibility(View.VISIBLE);
                String accName = NameFormatter.formatForDisplay(UserSettings.instance.getDeviceId(), true, true);
                holder.extraView.setText(Html.fromHtml("My number: <b>" + accName + "</b>"));
            }
            else {
                holder.extraView.setVisibility(View.GONE);
            }
        }
        // The detail view is hidden on every bind.
        holder.detailView.setVisibility(View.GONE);
        holder.bind(itemAt, this.lastNameFirst);

        final TextView headerView = (TextView)rowView.findViewById(R.id.pinned_header_text);
        ContactBunch contactBunch = getItemAt(n);


        // A row shows its section title only when it is the first index of its section; e.g. if
        // section B starts at 5, row 5 shows the title and rows 6 onward hide it.
        final int section = this.getSectionForPosition(n);
        if (this.getPositionForSection(section) == n) {

            String title;
            if (this.sectionLabeler == null) {
                title = null;
            }
            else {
                title = this.sectionLabeler.labelFor(contactBunch);
            }
            // A missing labeler or a null label yields an empty title, so a recycled row never
            // keeps its old title.
            if (title == null) {
                title = "";
            }
            headerView.setText(title);
            headerView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the header's space in the row layout.
            headerView.setVisibility(View.INVISIBLE);
        }
        return rowView;
    }


    public final Object[] getSections() {
        return  SECTION_LABELS;
    }

    /**
     * Finds the first row of section n by asking the sorted collection for the first index of a
     * stand-alone ContactBunch whose display and ordered names both return the section letter.
     */
    public final int getPositionForSection(final int n) {
        String displayName;
        // The '#' section (26) and any higher index probe with '{', which follows 'z' in character
        // codes, placing the lookup after the lettered names.
        if (n >= SECTION_LABELS.length - 1) {
            displayName = "{";
        }
        else {
            displayName = ContactListAdapter.SECTION_LABELS[n];
        }
        return this.items.sortedIndex(new ContactBunch() {

            @Override
            public final String getDisplayName() {
                return displayName;
            }

            @Override
            public final String getOrderedName(final boolean b) {
                return displayName;
            }
        }, ComparisonMode.VTComparisonModeFirstIndex);

    }

    /**
     * A null item gives section 0. A null or empty name becomes a space, which matches no letter
     * and also gives 0. '+' or a digit gives 26; otherwise the initial must equal an uppercase
     * letter exactly, e.g. "Maria" gives 12, while a lowercase or accented initial gives 0.
     */
    public final int getSectionForPosition(final int position) {
        final ContactBunch itemAt = this.getItemAt(position);
        if (itemAt == null) {
            return 0;
        }
        String displayName;
        if (this.useAltName) {
            displayName = itemAt.getLastName();
        }
        else {
            displayName = itemAt.getFirstName();
        }
        if (displayName == null || displayName.length() == 0) {
            displayName = " ";
        }
        else {
            displayName = displayName.substring(0, 1);
        }
        // For a one-character string, lying between "0" and "9" inclusive means being a digit.
        if (displayName.compareTo("+") == 0 || (displayName.compareTo("0") >= 0 && displayName.compareTo("9") <= 0)) {
            return ContactListAdapter.SECTION_COUNT - 1;
        }
        int result = 0;
        for (int i = 0; i < ContactListAdapter.SECTION_COUNT; ++i) {
            if (displayName.compareTo(Character.toString(ContactListAdapter.SECTION_CHARS.charAt(i))) == 0) {
                result = i;
                break;
            }
        }
        return result;
    }

    public final boolean hasStableIds() {
        return true;
    }

    public final void dispose() {
        MessageDispatcher.instance.unregisterAll(this.rosterListener);
        super.dispose();
    }

    /**
     * Returns 0 with no labeler, no rows, or for row 0; otherwise 2 when the row is the last one
     * before the next section starts and 1 for any other row, including when that start is -1.
     * E.g. if section C starts at 9, row 8 gives 2 and row 7 gives 1.
     */
    public final int getHeaderViewType(final int n) {
        int result = 0;
        if (this.sectionLabeler != null && this.getCount() != 0 && n > 0) {
            // For a row in the '#' section this asks for section 27, which probes with '{' just
            // like section 26.
            final int positionForSection = this.getPositionForSection(1 + this.getSectionForPosition(n));
            if (positionForSection != -1 && n == positionForSection - 1) {
                result = 2;
            }
            else {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Alpha 255 uses the resource colors as they are; any other alpha rebuilds both colors from
     * their red, green and blue channels with that alpha, so alpha 128 draws the header about half
     * transparent.
     */
    public final void configurePinnedHeader(final View view, final int n, final int alpha) {
        final TextView textView = (TextView)view;
        final int sectionForPosition = this.getSectionForPosition(n);
        textView.setText((String)this.getSections()[sectionForPosition]);
        if (alpha == 255) {
            textView.setBackgroundColor(this.headerBackgroundColor);
            textView.setTextColor(this.headerTextColor);
        }
        else {
            textView.setBackgroundColor(Color.argb(alpha, Color.red(this.headerBackgroundColor), Color.green(this.headerBackgroundColor), Color.blue(this.headerBackgroundColor)));
            textView.setTextColor(Color.argb(alpha, Color.red(this.headerTextColor), Color.green(this.headerTextColor), Color.blue(this.headerTextColor)));
        }
    }

    public final void onScrollStateChanged(final AbsListView absListView, final int n) {
    }

    /**
     * Forwards the first visible row so the pinned header follows scrolling; other list types are
     * ignored.
     */
    public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (absListView instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView)absListView).updateHeader(firstVisibleItem);
        }
    }
}

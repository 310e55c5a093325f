/*
 * Builds the rows of an account status settings list from a mixed list of item objects, picking
 * each row's layout and content by the item's exact class. Most items only mark which row to draw;
 * the values shown are read live from the account behind the adapter's AccountStatus through
 * AccountStatus.getAccount. Checkbox clicks go to small listener classes that hold this adapter
 * and act on its status field, so that field is shared between drawing and user input. Views may
 * arrive recycled, so listeners that need no per-row data are attached only when a view is first
 * inflated, while labels, checked states and some visibilities are set again on each bind.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.AccountStatus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public final class AccountStatusAdapter extends TypedListAdapter {
    /**
     * Package-visible so the listener classes can reach the account they act on through
     * adapter.status.
     */
    final AccountStatus status;

    public AccountStatusAdapter(final AccountStatus status, final List<?> items) {
        super(status, items);

        this.status = status;
    }

    /**
     * Uses an exact class match, so only VoicemailSettings items are disabled and a subclass of it
     * would stay enabled; null items and all other types defer to TypedListAdapter.
     */
    @Override
    public final boolean isEnabled(final int position) {
        // separator headers are not selectable
        return (getItem(position) != null  &&  getItem(position).getClass() == VoicemailSettings.class)
            ?  false
            :  super.isEnabled(position);
    }

    /**
     * Expects a non-null item, since item.getClass() would throw on null, and a view that is
     * either null or recycled; returns the bound view, or null for an item class no branch
     * handles.
     */
    @Override
    protected final View getItemView(final Object item, final int position, View view, final ViewGroup parent) {
        // Branches compare exact classes with ==, not instanceof, which is why PlainTextItem is
        // listed next to its superclass TextItem.
        final Class<?> type = item.getClass();

        if (type == PresenceMode.class) {
            if (view == null) {
                // Typeface and click listener are set only here, once per inflated view; both
                // persist when the view is rebound to another presence mode.
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((CheckBox) view.findViewById(R.id.checkbox)).setOnClickListener(new StatusItemClickListener(this, view));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            // Reset on each bind because an unlisted mode hides the label below, and a recycled
            // view would otherwise stay hidden.
            tv.setVisibility(View.VISIBLE);

            final PresenceMode presence = (PresenceMode) item;
            switch (presence) {
                case Available:
                    tv.setText("Available");
                    break;
                case Away:
                    tv.setText("Away");
                    break;
                case ExtendedAway:
                    tv.setText("Extended Away");
                    break;
                case DnD:
                    tv.setText("Do Not Disturb");
                    break;
                // Any other PresenceMode constant hides the label but still binds the checkbox.
                default:
                    tv.setVisibility(View.GONE);
            }

            // Checked only for the row whose mode equals the account's current presence, not from
            // any state kept in the row.
            cb.setChecked(AccountStatus.getAccount(status).getPresence() == presence);
        }

        else if (type == CreditsItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_value_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) view.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
            }

            final TextView label = (TextView) view.findViewById(R.id.label);
            final TextView value = (TextView) view.findViewById(R.id.value);

            label.setText(R.string.gv_credits_label);

            final BigDecimal bal = AccountStatus.getAccount(status).getCredentials().getCredits();
            // A null balance is treated as unknown and shows the placeholder string instead of a
            // number.
            if (bal == null)
                value.setText(R.string.gv_credits_value_unknown);
            else {
                // Keeps at least two and at most ten fraction digits, using the default locale's
                // separator: 5 prints 5.00, 0.125 prints 0.125, and 1.123456789012 rounds to ten
                // places, giving 1.1234567890, whose optional trailing zero is dropped, so
                // 1.123456789.
                final DecimalFormat df = new DecimalFormat("0.00########");
                value.setText(df.format(bal.stripTrailingZeros()));
            }
        }

        else if (type == SmsCheckItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((CheckBox) view.findViewById(R.id.checkbox)).setOnClickListener(new SmsCheckClickListener(this));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            // The checked state comes from the SmsCheckItem as it was built, not from the account.
            cb.setChecked(((SmsCheckItem) item).getChecked());
            tv.setText("Check SMS on this account.");
        }

        else if (type == DefaultAccountItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new DefaultAccountCheckListener(this));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            // Checked when the stored default world key equals this account's key; with no default
            // stored, the box is unchecked.
            cb.setChecked(AppSettings.instance.getDefaultWorld() == null  ?  false  :  AppSettings.instance.getDefaultWorld().equals(AccountStatus.getAccount(status).getKey()));
            tv.setText("Default account for chats, calls.");
        }

        else if (type == ForwardingItem.class) {
            final ForwardingItem fwItem = (ForwardingItem) item;

            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            // Made visible on every bind because case -1 hides it, and a recycled view would keep
            // it hidden.
            cb.setVisibility(View.VISIBLE);
            // Attached on every bind rather than at inflation, since the listener holds this row's
            // ForwardingItem and a recycled view may now belong to another row.
            cb.setOnClickListener(new ForwardingClickListener(this, fwItem));

            // -1 is a label-only notifications row; 0 reflects isForwardInNetwork and 1 reflects
            // isForwardOutNetwork.
            switch(fwItem.forwardType) {
                case -1:
                    tv.setText(R.string.dynamic_forwarding_notifications);
                    cb.setVisibility(View.GONE);
                    break;
                case 0:
                    tv.setText(R.string.dynamic_forwarding_sms);
                    cb.setChecked(AccountStatus.getAccount(status).isForwardInNetwork());
                    break;
                case 1:
                    tv.setText(R.string.dynamic_forwarding_vm);
                    cb.setChecked(AccountStatus.getAccount(status).isForwardOutNetwork());
                    break;
            }
        }

        else if (type == AutoForwardingItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.auto_forwarding_item, parent, false);
                ((CheckBox) view.findViewById(R.id.checkbox)).setOnClickListener(new AutoForwardingClickListener(this));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tvLabel = (TextView) view.findViewById(R.id.label);
            final TextView tvPhone = (TextView) view.findViewById(R.id.phone);

            tvLabel.setText(R.string.dynamic_forwarding_control);

            // The loop below pairs assignedNumbers with displayedPhones by index, taking an entry
            // of displayedPhones as the display form of the assigned number at the same position.
            final String forwarding = AccountStatus.getAccount(status).getForwardingNumber();
            final String[] assignedNumbers = AccountStatus.getAccount(status).getCredentials().getAvailableFwdPhones();
            final List<String> displayedPhones = AccountStatus.getPhoneList(status);

            // With no forwarding number and a single assigned number, that number is shown.
            if (forwarding == null  &&  ! AccountStatus.getAccount(status).isForwarding()  &&  assignedNumbers != null  &&  assignedNumbers.length == 1
                    &&  displayedPhones != null  &&  ! displayedPhones.isEmpty())
                tvPhone.setText("For " + displayedPhones.get(0));

            if (forwarding != null) {
                // Example: assigned {"A","B"}, displayed {"Home","Work"} and forwarding "B" match
                // at i = 1, so the row shows "For Work"; with no match, or no display entry at
                // that index, the formatted raw number is shown.
                String displayedForwarding = NameFormatter.formatForDisplay(forwarding, true, true);
                for (int i = 0; assignedNumbers != null  &&  i < assignedNumbers.length; ++i)
                    if (assignedNumbers[i].equals(forwarding)  &&  displayedPhones != null  &&  i < displayedPhones.size()) {
                        displayedForwarding = displayedPhones.get(i);
                        break;
                    }

                // When forwarding is null and no single number is shown above, tvPhone keeps the
                // text from any earlier bind of this view.
                tvPhone.setText("For " + displayedForwarding);
            }

            // The checkbox follows isForwarding, whatever number text is shown.
            cb.setChecked(AccountStatus.getAccount(status).isForwarding());
        }

        else if (type == VoicemailSettings.class) {
            TextView tv;

            if (view == null) {
                // Separator rows are plain TextViews styled as list separators, with no layout
                // file; a recycled view is cast on the assumption that this branch created it.
                tv = new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
                tv.setTypeface(AppFont.extraBold.getTypeface(parent.getContext()));
            } else
                tv = (TextView) view;

            // The header text is the item's own toString.
            tv.setText(item.toString());

            view = tv;
        }

        else if (type == MessageItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_value_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) view.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
            }

            final TextView tvLabel = (TextView) view.findViewById(R.id.label);
            final TextView tvPhone = (TextView) view.findViewById(R.id.value);

            tvLabel.setText("Message");
            tvPhone.setText(AccountStatus.getAccount(status).getStatusMessage());
        }

        else if (type == EmptyHolder.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_value_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) view.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
            }

            final TextView tvLabel = (TextView) view.findViewById(R.id.label);
            final TextView tvNickname = (TextView) view.findViewById(R.id.value);

            tvLabel.setText("Account Nickname");
            tvNickname.setText(AccountStatus.getAccount(status).getDisplayName());
        }

        else if (type == CallSetupItem.class  ||  type == FriendInviteItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            // These rows reuse status_list_item but show only a label, so the checkbox is hidden
            // and the label is made visible again in case a recycled view had it hidden.
            cb.setVisibility(View.GONE);

            tv.setVisibility(View.VISIBLE);
            if (type == CallSetupItem.class)
                tv.setText("Call setup");
            else
                tv.setText("Friend Invite Message");
        }

        else if (type == TextItem.class  ||  type == PlainTextItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            cb.setVisibility(View.GONE);

            tv.setVisibility(View.VISIBLE);
            // Text comes from the TextItem's toString, which returns the wrapped string.
            tv.setText(item.toString());
        }

        else if (type == WhileAwayItem.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_value_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((TextView) view.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
            }

            final TextView label = (TextView) view.findViewById(R.id.label);
            final TextView value = (TextView) view.findViewById(R.id.value);

            // away picks the account's tone byte, otherwise its volume byte; either prints in
            // decimal, from -128 to 127.
            if (((WhileAwayItem) item).away) {
                label.setText("While Away / Iddle");
                value.setText(Byte.toString(AccountStatus.getAccount(status).getTone()));
            } else {
                label.setText("While Available");
                value.setText(Byte.toString(AccountStatus.getAccount(status).getVolume()));
            }
        }

        else if (type == NotificationItem2.class) {
            if (view == null) {
                view = inflater.inflate(R.layout.status_list_item, parent, false);
                ((TextView) view.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                ((CheckBox) view.findViewById(R.id.checkbox)).setOnClickListener(new NotificationClickListener(this));
            }

            final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView tv = (TextView) view.findViewById(R.id.label);

            final NotificationItem2 notification = (NotificationItem2) item;
            // Set on every bind so the one listener attached at inflation reads this row's item,
            // even after the view is reused for the other notification row.
            cb.setTag(notification);

            // true binds the show-notification flag and false the sound flag.
            if (notification.showNotification) {
                cb.setChecked(AccountStatus.getAccount(status).isNotificationEnabled());
                tv.setText("Show Notification");
            } else {
                cb.setChecked(AccountStatus.getAccount(status).isNotificationSoundEnabled());
                tv.setText("Audio & Vibration");
            }
        }

        else
            view = null;

        return view;
    }
}

/*
 * Turns IapItem rows into list views for the purchase dialog, picking a subscription layout in
 * MODE_EXTRAS and a buy-button layout otherwise. New views get click listeners that run account
 * checks through ConnectivityBanner and then start a billing purchase, open a subscription info
 * dialog or, for the earn-credits product, build a device-parameter URL. Every call, for new or
 * recycled views, then binds the item's text, color and visibility. Items that are not IapItem
 * produce a null view.
 */
package unnamed;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.mobileads.MraidView;
import com.elderix.intandroid.R;
import com.elderix.intandroid.bwiap.BWIAPDialog;

import java.util.List;

public final class IapItemAdapter extends TypedListAdapter {

    final BWIAPDialog dialog;

    public IapItemAdapter(final BWIAPDialog dialog, final List list) {
        super(dialog, list);
        this.dialog = dialog;
    }

    @Override
    public final boolean isEnabled(final int position) {
        return super.isEnabled(position);
    }

    @Override
    protected final View getItemView(final Object item, final int position, View view, final ViewGroup parent) {
        // Throws NullPointerException for a null item before the type check.
        item.getClass();
        if (item instanceof IapItem) {
            final IapItem iapItem = (IapItem) item;
            // Layout and listeners are set up only when inflating; a recycled view keeps the
            // layout chosen from the mode at that time.
            if (view == null) {
                if (BWIAPDialog.getMode(dialog) == PurchaseMode.MODE_EXTRAS) {
                    view = inflater.inflate(R.layout.amz_subs_item, parent, false);

                    final TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
                    subTitle.setTypeface(AppFont.semibold.getTypeface(dialog));

                    final LinearLayout subsFirstContainer = (LinearLayout) view.findViewById(R.id.subs_first_container);

                    final TextView descTitle = (TextView) view.findViewById(R.id.desc_title);

                    final View.OnClickListener myOnclickLitener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The guard short-circuits: in initial-credit mode the temporary
                            // account dialog is skipped; otherwise, if showTemporaryAccountDialog
                            // returns true, showMessageDialog is never called. The action proceeds
                            // only when neither returns true.
                            ConnectivityBanner.alertShown();
                            // account context, then service state
                            if ((BWIAPDialog.getMode(dialog).isInitialCredits()
                                    || !ConnectivityBanner.showTemporaryAccountDialog(dialog, "Can't proceed. "))
                                    && !ConnectivityBanner.showMessageDialog(dialog, "Can't proceed. Your account is not active. Please contact support.")) {
                                // proceed
                                if (iapItem.purchasable) {
                                    // Purchasable subscriptions clear the settings dirty flag and
                                    // buy by product id; others show the server-supplied cancel
                                    // message in a dialog tagged message.
                                    UserSettings.instance.clearDirty();
                                    InAppBillingManager.INSTANCE.purchase(iapItem.productId);
                                } else {
                                    new SubscriptionInfoDialog();
                                    final DialogFragment dialogFragment = SubscriptionInfoDialog.newInstance(ServerConfig.INSTANCE.getSubsCancelMessage());
                                    dialogFragment.show(dialog.getFragmentManager(), "message");
                                }
                            }
                        }
                    };
                    descTitle.setOnClickListener(myOnclickLitener);
                    subsFirstContainer.setOnClickListener(myOnclickLitener);
                } else {
                    view = inflater.inflate(R.layout.amz_iap_item, parent, false);

                    final TextView itemBuy = (TextView) view.findViewById(R.id.item_buy);
                    itemBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the extras flow, the active-account message check runs first,
                            // and the temporary account check applies only to paid products, not
                            // to the earn-credits item.
                            ConnectivityBanner.alertShown();
                            // services state
                            if (!ConnectivityBanner.showMessageDialog(dialog, "Can't proceed. Your account is not active. Please contact support.")) {
                                // proceed
                                if (StringUtils.equalsIgnoreCase(iapItem.productId, "ern.crds")) {
                                    // The earn-credits product id matches case-insensitively; a
                                    // click is recorded, an event tracked and the settings URL
                                    // template filled.
                                    BWIAPDialog.setAnyClicked(dialog);
                                    EventTracker2.instance.track(dialog, "click-earn-credis");

                                    String frwUrl = UserSettings.instance.getFrwTml();
                                    // Each value is URL-encoded and joined as query pairs;
                                    // replacing {DEVICE_PARAMS} puts them into the template, so a
                                    // template ending in ?{DEVICE_PARAMS} gains
                                    // mobileCarrier=...&deviceIds[AndroidId]=...&deviceModel=...
                                    // and so on.
                                    String frwParams = "mobileCarrier=" + StringUtils.urlEncode(DeviceIds.carrierName)
                                            + "&deviceIds[AndroidId]=" + StringUtils.urlEncode(DeviceIds.androidId)
                                            + "&deviceModel=" + StringUtils.urlEncode(Build.MODEL)
                                            + "&deviceOEM=" + StringUtils.urlEncode(Build.MANUFACTURER)
                                            + "&deviceOSVersion=" + StringUtils.urlEncode(Build.VERSION.RELEASE);
                                    frwUrl = frwUrl.replace("{DEVICE_PARAMS}", frwParams);
                                    MraidView m = new MraidView(dialog);
                                    m.b(frwUrl);
                                } else if (BWIAPDialog.getMode(dialog).isInitialCredits()
                                        || !ConnectivityBanner.showTemporaryAccountDialog(dialog, "Can't proceed. ")) {
                                    // Every mode except MODE_BUY_PHONE clears the dirty flag
                                    // before buying; only items in the credits category record a
                                    // click and the buy-credits event.
                                    if (BWIAPDialog.getMode(dialog) != PurchaseMode.MODE_BUY_PHONE) {
                                        UserSettings.instance.clearDirty();
                                    }
                                    if (StringUtils.areEqual(iapItem.category, "credits")) {
                                        BWIAPDialog.setAnyClicked(dialog);
                                        EventTracker2.instance.track(dialog, "click-buy-credis");
                                    }
                                    InAppBillingManager.INSTANCE.purchase(iapItem.productId);
                                }
                            }
                        }
                    });

                    itemBuy.setTypeface(AppFont.semibold.getTypeface(dialog));
                }
            }

            // Binding runs for new and recycled views alike, so each field is reset from the
            // current item.
            if (BWIAPDialog.getMode(dialog) == PurchaseMode.MODE_EXTRAS) {
                final LinearLayout subsItemContainer = (LinearLayout) view.findViewById(R.id.subs_item_container);
                // With showDetails false the whole subscription block is hidden and no text is
                // bound.
                if (iapItem.showDetails) {
                    final LinearLayout subsFirstContainer = (LinearLayout) view.findViewById(R.id.subs_first_container);
                    final TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
                    final TextView subExp = (TextView) view.findViewById(R.id.sub_exp);
                    final TextView descTitle = (TextView) view.findViewById(R.id.desc_title);
                    final TextView descText = (TextView) view.findViewById(R.id.desc_text);

                    // Turns a 0x prefix into #, so 0xFF336699 becomes #FF336699, which
                    // Color.parseColor accepts; a null color leaves the background as it was.
                    if (iapItem.colorHex != null) subsFirstContainer.setBackgroundColor(Color.parseColor(iapItem.colorHex.replaceFirst("^0x", "#")));
                    subTitle.setText(iapItem.title);
                    // LinkMovementMethod lets links in the HTML text respond to taps.
                    descTitle.setMovementMethod(LinkMovementMethod.getInstance());
                    descTitle.setText(Html.fromHtml(iapItem.descriptionHtml));

                    // An empty expiry text hides the line with GONE so it takes no space.
                    if (StringUtils.isEmpty(iapItem.expiryText)) {
                        subExp.setVisibility(View.GONE);
                    } else {
                        subExp.setVisibility(View.VISIBLE);
                        subExp.setText(Html.fromHtml(iapItem.expiryText));
                    }
                    descText.setMovementMethod(LinkMovementMethod.getInstance());
                    descText.setText(Html.fromHtml(iapItem.detailsHtml));
                    subsItemContainer.setVisibility(View.VISIBLE);
                } else {
                    subsItemContainer.setVisibility(View.GONE);
                }
            } else {
                final LinearLayout iapItemContainer = (LinearLayout) view.findViewById(R.id.item_container);
                iapItemContainer.setVisibility(View.VISIBLE);
                final TextView itemBuy = (TextView) view.findViewById(R.id.item_buy);
                final TextView itemName = (TextView) view.findViewById(R.id.item_name);
                itemName.setText(iapItem.title);
                // A price of 0.99 gives Buy now on one line and (0.99) below it; the earn-credits
                // product shows Earn now instead.
                if (StringUtils.equalsIgnoreCase(iapItem.productId, "ern.crds")) {
                    itemBuy.setText("Earn now");
                } else {
                    itemBuy.setText("Buy now\n(" + iapItem.price + ")");
                }
            }
        } else {
            view = null;
        }
        return view;
    }
}

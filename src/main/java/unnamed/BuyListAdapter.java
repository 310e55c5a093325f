/*
 * Builds list rows for the purchase dialog and picks the layout and bindings from the row object's
 * type. The types are purchasable items, premium status entries, a reclaim-subscription row and a
 * free-trial row. Each branch inflates a new view only when no recycled view is passed in, and it
 * attaches any click listener at that point. It then fills the texts on every call. Button clicks
 * call the static IAPDialog methods with the dialog held since construction.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.iap3.IAPDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public final class BuyListAdapter extends TypedListAdapter {
  /**
   * The dialog that the buy, subscription and trial button clicks are passed to.
   */
  final IAPDialog dialog;

  public BuyListAdapter(final IAPDialog context, final List<?> items) {
    super(context, items);
    dialog = context;
  }

  @Override
  public final boolean isEnabled(final int position) {
    return super.isEnabled(position);
  }

  @Override
  protected final View getItemView(final Object object, final int position, final View cv, final ViewGroup parent) {
    // Only PurchaseItem is matched with instanceof. The other branches compare the exact class, so
    // a subclass of those types matches no branch.
    final Class<?> clazz = object.getClass();
    View view = null;

    if (object instanceof PurchaseItem) {
      final PurchaseItem purchaseItem = (PurchaseItem) object;
      view = cv;
      // A recycled view is assumed to already have this layout. The listener, with the item it
      // captured, is attached only when the view is inflated here.
      if (view == null) {
        view = inflater.inflate(R.layout.buy_list_item, parent, false);
        final Button buyButton = (Button) view.findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(final View v) {
            IAPDialog.startPurchase(dialog, purchaseItem.title);
          }
        });
      }

      final Button buyButton = (Button) view.findViewById(R.id.buy_button);
      final TextView priceView = (TextView) view.findViewById(R.id.item_description);
      // getPrice returns null when the item is disabled, and in that case the price line is
      // cleared and removed from layout.
      if (purchaseItem.getPrice() != null) {
        priceView.setText(purchaseItem.getPrice());
        priceView.setVisibility(View.VISIBLE);
      } else {
        priceView.setText("");
        priceView.setVisibility(View.GONE);
      }
      buyButton.setText(purchaseItem.label);
    } else if (clazz == PremiumStatus.class) {
      view = cv;
      if (view == null) {
        view = inflater.inflate(R.layout.list_value_item, parent, false);
        final TextView nameView = (TextView) view.findViewById(R.id.label);
        nameView.setTypeface(AppFont.regular.getTypeface(parent.getContext()));
        final TextView valueView = (TextView) view.findViewById(R.id.value);
        valueView.setTypeface(AppFont.light.getTypeface(parent.getContext()));
      }

      final TextView nameView = (TextView) view.findViewById(R.id.label);
      final TextView valueView = (TextView) view.findViewById(R.id.value);

      final PremiumStatus premiumEvent = (PremiumStatus) object;
      nameView.setText(premiumEvent.name);

      final long now = System.currentTimeMillis();
      // Expiry is in epoch milliseconds. A past expiry shows the expired string, and a far-future
      // one, as judged by PremiumState, reads "purchased". Any other expiry shows "until" plus the
      // date in the default locale's medium format.
      if (premiumEvent.expiry < now) {
        valueView.setText(R.string.premium_expired);
      } else if (PremiumState.isFarFuture(premiumEvent.expiry)) {
        valueView.setText("purchased");
      } else {
        valueView.setText("until " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(premiumEvent.expiry)));
      }
    } else if (clazz == SubscriptionItem.class) {
      view = cv;
      if (view == null) {
        view = inflater.inflate(R.layout.buy_list_item, parent, false);
        final Button buyButton = (Button) view.findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(final View v) {
            IAPDialog.startSubscription(dialog);
          }
        });
      }

      final Button buyButton = (Button) view.findViewById(R.id.buy_button);
      final TextView priceView = (TextView) view.findViewById(R.id.item_description);
      // The account id is read from PremiumState each time the row is bound.
      priceView.setText("If you have existing subscription for " +
          PremiumState.instance.findGoogleAccountId() + " you may claim your subscription on your device.");
      buyButton.setText("Reclaim Subscription");
    } else if (clazz == FreeTrialItem.class) {
      view = cv;
      if (view == null) {
        view = inflater.inflate(R.layout.buy_list_item, parent, false);
        final Button buyButton = (Button) view.findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(final View v) {
            IAPDialog.reclaimSubscription(dialog);
          }
        });
      }

      final Button buyButton = (Button) view.findViewById(R.id.buy_button);
      final TextView priceView = (TextView) view.findViewById(R.id.item_description);
      priceView.setText("You may try out Premium features for free for 14 days.\nNote: free trial does NOT remove ads.");
      buyButton.setText("Free Trial");
    }

    // This is null when the object matches none of the four types.
    return view;
  }
}

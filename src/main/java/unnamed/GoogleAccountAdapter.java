/*
 * Lists accounts for the account selector as one text row per account, showing each account's name
 * in the light font.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.login.GoogleAccountSelector;

import java.util.List;

public final class GoogleAccountAdapter extends ArrayAdapter<Account> {

    private GoogleAccountSelector selector;

    /**
     * objects is a raw List, so its elements are cast to Account only when getView reads them.
     */
    public GoogleAccountAdapter(final GoogleAccountSelector selector, final Activity activity, final List objects) {
        super(activity, R.layout.google_account_list_item, objects);
        this.selector = selector;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public final View getView(int position, View rowView, ViewGroup viewGroup) {
        AccountViewHolder holder;
        // A row is inflated once through the selector's inflater and its holder kept in the tag,
        // so a recycled row only gets new text.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.selector.getSystemService("layout_inflater");
            rowView = inflater.inflate(R.layout.google_account_list_item, viewGroup, false);
            holder = new AccountViewHolder((byte) 0);
            holder.accountText = (TextView) rowView.findViewById(R.id.AccTextView);
            holder.accountText.setTypeface(AppFont.light.getTypeface(this.selector));
            rowView.setTag(holder);
        }
        else {
            holder = (AccountViewHolder) rowView.getTag();
        }

        rowView.setTag(holder);
        Account cons = (Account) this.getItem(position);

        // A null item leaves the row's previous text in place.
        if (cons != null){
                String accountName = cons.name;
                //Set Account Text
                holder.accountText.setText(accountName);
        }
        return rowView;
    }


}

/*
 * Renders the choose-number list. Each PhoneNumberItem row shows its formatted number in the
 * semibold font, and the row at index selected gets a highlight color. Selection starts at the
 * screen's suggested index. A tap moves the selection, updates the screen's chosen number and
 * redraws the list so that only the tapped row stays highlighted.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;

import java.util.List;

public final class PhoneNumberAdapter extends TypedListAdapter{

    final AmazonLoginChooseNumber screen;
    int selected;

    public PhoneNumberAdapter(AmazonLoginChooseNumber screen, List data) {
        super(screen, data);
        this.screen = screen;
        // Sets the initial highlight; a value that matches no position highlights no row.
        selected = screen.findSuggestedIndex();
    }

    @Override
    protected View getItemView(Object item, final int position, View view, ViewGroup parent) {
        Class<?> c = item.getClass();
        // Only PhoneNumberItem rows get a view; any other item type returns null.
        if (c == PhoneNumberItem.class) {
            // Try to reuse a view or create a new one if necessary
            if (view == null) {
                view = inflater.inflate(R.layout.choose_phone_item, parent, false);
            }
            // The background is set on every bind, reused views included, so a recycled row never
            // keeps a stale highlight.
            if (selected == position)
                view.setBackgroundColor(screen.getResources().getColor(R.color.holo_blueLight));
            else
                view.setBackgroundColor(Color.TRANSPARENT);
            PhoneNumberItem data = (PhoneNumberItem) item;

            final TextView tvPhoneNumber = (TextView) view.findViewById(R.id.phone_number);

            AmazonLoginChooseNumber.applyInsets(screen, view);
            tvPhoneNumber.setTypeface(AppFont.semibold.getTypeface(screen));
            tvPhoneNumber.setText(data.number.formatNumber(true));
            // The click listener is set on the whole list at each bind, replacing the previous
            // one, and it uses the clicked position rather than the bound one.
            AmazonLoginChooseNumber.getNumbersList(screen).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AmazonLoginChooseNumber.getNumbersList(screen).setItemChecked(position, true);
                    AmazonLoginChooseNumber.selectNumberAt(screen,position);
                    selected = position;
                    // Redrawing makes every row re-run the highlight check against the new
                    // selected index.
                    AmazonLoginChooseNumber.getAdapter(screen).notifyDataSetChanged();
                }
            });

            return view;
        } else {
            return null;
        }
    }
}

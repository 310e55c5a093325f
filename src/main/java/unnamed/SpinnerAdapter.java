/*
 * Adapts a string array to a spinner, using separate layouts for the closed display and the
 * drop-down rows, both in the regular app font. A view is inflated only when none is recycled, and
 * the text comes from the array kept here rather than from the base adapter.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elderix.intandroid.R;

public final class SpinnerAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private String[] items = null;

    public SpinnerAdapter(final Activity activity, final String items[]) {
        super(activity, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        if (view == null)
          view = activity.getLayoutInflater().inflate(
                  R.layout.amz_reg_form_spinner_display,viewGroup, false);
        // A null entry skips setting the text, so the view keeps whatever it last showed.
        final String item = items[i];
        if (item != null) {
            final TextView sR = (TextView) view.findViewById(R.id.spinner_text);
            sR.setTypeface(AppFont.regular.getTypeface(activity));
            sR.setText(item);
        }
        return view;
    }

    @Override
    public View getDropDownView(final int position, View view,
            final ViewGroup parentView) {
        // Drop-down rows use their own layout and text view id, separate from the closed display.
        if (view == null)
            view = activity.getLayoutInflater().inflate(
                    R.layout.amz_reg_form_spinner_row, parentView, false);
        final String item = items[position];
        if (item != null) {
            final TextView sR = (TextView) view.findViewById(R.id.spinner_row);
            sR.setTypeface(AppFont.regular.getTypeface(activity));
            sR.setText(item);
        }
        return view;
    }
}

/*
 * Builds the rows of the Google Voice country selector, each a label and value pair read by
 * position from a list of strings per country.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.gv.GVCountrySelector;

import java.util.List;

public final class GvCountryAdapter extends TypedListAdapter {
	public GvCountryAdapter(GVCountrySelector context,
			List<Object> items) {

		super(context, items);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected final View getItemView(Object itemsForThisSection, int section,
			View optConvertView, ViewGroup parent1) {

		LayoutInflater viewCreator;
		View row = null;

		// Each item must be a List<String> with at least seven entries. Index 0 is the label, 5 is
		// the value, and 6 is compared with the stored country.
		List<String> lineItem = (List<String>) itemsForThisSection;

		row = optConvertView;

		// Fonts are set only when a new row is inflated; a recycled row keeps the ones it already
		// has.
		if (optConvertView == null) {

			viewCreator = this.inflater;
			row = viewCreator.inflate(R.layout.list_value_item, parent1, false);

			((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent1.getContext()));
			((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent1.getContext()));

		}

		((TextView) row.findViewById(R.id.label)).setText(lineItem.get(0));
		((TextView) row.findViewById(R.id.value)).setText(lineItem.get(5));
		
		StringUtils.equalsIgnoreCase(lineItem.get(6), AppSettings.instance.getCountry());

		
		return row;
	}

	
}

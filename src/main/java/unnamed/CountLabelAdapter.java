/*
 * Fills reusable list rows with an account session's display name and, when a count source was
 * given, its count from the session's CountComponent service. Fonts are applied once at inflation
 * and kept by recycled rows.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.util.List;

public final class CountLabelAdapter extends TypedListAdapter {

	/**
	 * Only checked for null: its presence switches the count column on; its own methods are never
	 * called here.
	 */
	private CountSource countSource;
	
	public CountLabelAdapter(final Context context, final List list, final CountSource countSource) {
		super(context, list);
		this.countSource = countSource;
	}

	@Override
	protected final View getItemView(final Object itemPtr, final int position, View convertView, final ViewGroup parent) {
		
		// inflate view
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_value_item, parent, false);
			
			((TextView)convertView.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(context));
			((TextView)convertView.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(context));
		}
		
		final TextView label = (TextView)convertView.findViewById(R.id.label);
		final TextView value = (TextView)convertView.findViewById(R.id.value);
		
		final AccountSession session = (AccountSession)itemPtr;

		label.setText(session.login.getDisplayName());
		
		// set value
		
		String text = null;
		if (countSource != null) {
			// Each session is assumed to hold a CountComponent; a missing one fails here.
			final int count = session.host.getService(CountComponent.class).getCount();
			// Zero or negative counts leave text null, so the value is cleared and a recycled row
			// shows no earlier count.
			if (count > 0) {
				text = Integer.toString(count);
			}
		}
		
		value.setText(text);
		return convertView;
	}

}

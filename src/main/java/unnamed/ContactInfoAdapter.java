/*
 * Fills reusable list rows for contact points with a type label, a value text and an optional
 * profile icon. The typefaces are set only when a row is first inflated, so recycled rows keep
 * them, while every bound field is reset on each call.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.util.List;

public final class ContactInfoAdapter extends TypedListAdapter {
	
	public ContactInfoAdapter(final Context context, final List list) {
		super(context, list);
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
		final ImageView profileIcon = (ImageView)convertView.findViewById(R.id.ever_seen_phone);
		
		final ContactPoint contactPoint = (ContactPoint)itemPtr;
		label.setText(ActivityThemer.describeValue(contactPoint));
		
		// set value
		
		switch (contactPoint.getType()) {
			// Phone and GUID show the full number; an "unknown" number skips the break and falls
			// through to default, leaving the value empty.
			case Phone:
			case GUID: 
				final PhoneNumber pn = contactPoint.getPhoneNumber();
				// This compares contents, so any string equal to the literal matches.
				if (!"unknown".equals(pn.getFullNumber())) {
					value.setText(pn.getFullNumber());
					break;
				} 
				
			default:
				value.setText("");
				break;
				
			// Case order does not affect matching, so Jid and Facebook still reach their own
			// labels after default.
			case Jid:
				value.setText("Google");
				break;
				
			case Facebook:
				value.setText("Facebook");
				break;
		}
		
		// do not show profile icon by default
		
		profileIcon.setVisibility(View.GONE);
		
		// show for phone numbers if this is a new account
		
		if (AppSettings.instance.isNewTktnAccount()) {
			// Runs after the icon was hidden, so a recycled row shows it only when this contact's
			// number also passes the check.
			final PhoneNumber pn = contactPoint.getPhoneNumber();
			if (pn != null && DidCache.INSTANCE.isApp(pn)) {
				profileIcon.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}

}

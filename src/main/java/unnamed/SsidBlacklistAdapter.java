/*
 * Builds the Wi-Fi blacklist screen. Each blacklisted SSID gets a row with an unblock button, and
 * one row shows the current network with a button that blocks or unblocks it. Both buttons change
 * the blocked set through AppSettings blockNumber and unblockNumber. They then set the screen's
 * wifiChanged flag and refresh the list. Any other item class gives a null row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.SSIDBlacklist;

import java.util.List;

public final class SsidBlacklistAdapter extends TypedListAdapter {

	final SSIDBlacklist blacklist;

	public SsidBlacklistAdapter(SSIDBlacklist blacklist,
			List<Object> items) {

		super(blacklist, items);
		this.blacklist = blacklist;

	}

	@Override
	protected final View getItemView(Object itemsForThisSection,
			int position, View optConvertView, ViewGroup parent) {

			LayoutInflater viewCreator = this.inflater;
			final View row;

			final AppSettings instance = AppSettings.instance;

			Class<? extends Object> classOfItem = itemsForThisSection
					.getClass();

			if (classOfItem == BlacklistedWifi.class) {

				final String ssidItem = ((BlacklistedWifi) itemsForThisSection).ssid;

				// The unblock listener is replaced on every bind, because it captures this row's
				// SSID and a recycled row must not keep the previous one.
				row = optConvertView != null ? optConvertView : viewCreator.inflate(
						R.layout.blacklisted_wifi_item, parent, false);

				((TextView) row.findViewById(R.id.label)).setText(ssidItem);

				((Button) row.findViewById(R.id.list_item_unlblock))
						.setOnClickListener(new Button.OnClickListener() {
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onClick(View v) {
								AppSettings.instance
										.unblockNumber(ssidItem);
								// The flag is set before the refresh, so the screen knows the
								// blocked set changed.
								blacklist.wifiChanged = true;
								SSIDBlacklist.refreshList(blacklist);
							}
						});

			} else

			if ( classOfItem == CurrentWifiItem.class)  {
				
				// This listener is attached only at inflation. It reads the current SSID when
				// clicked rather than capturing it, so a recycled row needs no new listener.
				if (optConvertView != null) {
					row = optConvertView;
				} else {
					row = viewCreator.inflate(
							R.layout.current_wifi_item, parent, false);

					((Button) row.findViewById(R.id.action)).setOnClickListener(new Button.OnClickListener() {
						/**
						 * {@inheritDoc}
						 */
						@Override
						public void onClick(View v) {
							// The button toggles: a blocked current SSID is unblocked, and any
							// other SSID is blocked.
							if (instance.isBlocked(SSIDBlacklist.getCurrentSsid(blacklist))) {
								instance
										.unblockNumber(SSIDBlacklist.getCurrentSsid(blacklist));
							} else {
								instance.blockNumber(SSIDBlacklist.getCurrentSsid(blacklist));
							}
							
							blacklist.wifiChanged = true;
							SSIDBlacklist.refreshList(blacklist);

						}
					});
				}
				
				Button buttonView = ((Button) row.findViewById(R.id.action));
				TextView textView = (TextView) row.findViewById(R.id.label);

				// With no current SSID the label shows no_wifi and the button is hidden. Otherwise
				// the button offers the opposite of the SSID's current blocked state.
				if (SSIDBlacklist.getCurrentSsid(blacklist)!= null) {

					textView.setText(SSIDBlacklist.getCurrentSsid(blacklist));
					buttonView.setVisibility(View.VISIBLE);

					if (instance.isBlocked(SSIDBlacklist.getCurrentSsid(blacklist))) {
						buttonView.setText(R.string.current_wifi_btn_unblock);
					} else {
						buttonView.setText(R.string.current_wifi_btn_block);
					}

				} else {
					textView.setText(R.string.no_wifi);

					buttonView.setVisibility(View.GONE);

				}

			} else {

				// Any other item class gets no view.
				row = null;
			}

			return row;

	}

	
}

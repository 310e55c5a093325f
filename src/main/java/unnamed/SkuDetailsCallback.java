/*
 * Merges the store's product details into the list given to queryDetails, editing its VoiceContact
 * items in place, then calls the listener's onDetailsLoaded. Each detail's title and price go into
 * the matching item's displayName and phoneNumber. When the store returns no details or an error,
 * every item except "ern.crds" is removed, so only that one remains.
 */
package unnamed;

import android.os.Bundle;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SkuDetailsCallback implements ResultCallback {
	/**
	 * The caller's own list, so edits and removals here are visible to the caller.
	 */
	private List products;
	private InAppBillingManager owner;

	SkuDetailsCallback(InAppBillingManager owner, List products) {
		this.owner = owner;
		this.products = products;
	}

	@Override
	public final void onSuccess(Bundle bundle) {
		ArrayList<String> detailsList = bundle.getStringArrayList("DETAILS_LIST");
		if (!detailsList.isEmpty()) {
			Map<String, VoiceContact> prodMap = new HashMap<String, VoiceContact>();
			// Items are indexed by id so that each JSON detail can find its item.
			for (VoiceContact c : (List<VoiceContact>) products) {
				prodMap.put(c.id, c);
			}
			for (String detailsStr : detailsList) {
				try {
					JSONObject details = new JSONObject(detailsStr);
					String productId = details.getString("productId");
					String price = details.getString("price");
					String title = details.getString("title");
					VoiceContact element = prodMap.get(productId);
					// A title is used only when the item has no display name yet. On the
					// new-account route, the greedy match cuts from the first '(' to the last ')',
					// so "Gold (App)" becomes "Gold ".
					if (element.displayName == null || element.displayName.length() == 0) {
						element.displayName = title;
						// drop any parenthesized part of the store title
						if (AppSettings.instance.isNewTktnAccount())
							element.displayName = title.replaceAll("\\(.*\\)", "");
					}
					// The price string overwrites phoneNumber even when an existing displayName
					// was kept.
					element.phoneNumber = price;
				} catch (JSONException e) {
					InAppBillingManager.LOG.error("failed to parse google response", e);
					ElderixApplication.showToast("Failed to parse Google store response.",
							Toast.LENGTH_SHORT);
					// A parse failure returns without calling onDetailsLoaded, and items updated
					// before the bad entry keep their new values.
					return;
				}
			}
			owner.listener.onDetailsLoaded();
			return;
		}

		// With no details, only "ern.crds" is kept. queryDetails never sends that id, so the store
		// has nothing to say about it.
		Iterator iterator = products.iterator();
		while (iterator.hasNext()) {
			VoiceContact p = (VoiceContact) iterator.next();
			if (!StringUtils.areEqual(p.id, "ern.crds")) {
				iterator.remove();
			}
		}
		owner.listener.onDetailsLoaded();
	}

	@Override
	public final void onError(int code, Exception e) {
		InAppBillingManager.LOG.error("failed to query skus {}", code, e);
		ElderixApplication
		.showToast(
				"Failed to retrieve products' descriptions, error "
				+ code,
				Toast.LENGTH_SHORT);
		// On error, the list is trimmed the same way before the listener is told.
		Iterator iterator = products.iterator();
		while (iterator.hasNext()) {
			VoiceContact p = (VoiceContact) iterator.next();
			if (!StringUtils.areEqual(p.id, "ern.crds")) {
				iterator.remove();
			}
		}
		owner.listener.onDetailsLoaded();
	}
}

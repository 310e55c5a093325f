/*
 * Toggles the contact's favorite flag when the star is tapped; the icon updates later through the
 * "fav-changed" listener.
 */
package unnamed;

import android.view.View;

final class FavoriteClickListener implements View.OnClickListener {
    private RecentDetailsFragment fragment;

    FavoriteClickListener(final RecentDetailsFragment detailsFragment) {
        fragment = detailsFragment;
    }

    @Override
    public final void onClick(final View arg0) {
        final boolean newValue = !fragment.contact.isFavorite();
        fragment.contact.propagateFavorite(newValue);
    }
}

/*
 * Refreshes the details screen's favorite star, acting only on "fav-changed" events from the
 * contact.
 */
package unnamed;

final class FavoriteChangeListener implements BunchListener<ContactBunch>
{
    private RecentDetailsFragment fragment;

    FavoriteChangeListener(final RecentDetailsFragment detailsFragment)
    {
        fragment = detailsFragment;
    }

    @Override
    public final void onEvent(final String subkey, final ConnectionEvent object)
    {
        // Every other subkey is ignored, so the star redraws only on favorite changes.
        if (subkey.equals("fav-changed"))
        {
            fragment.updateFavoriteIcon();
        }
    }
}

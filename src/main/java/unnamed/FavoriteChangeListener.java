package unnamed;

/**
 * Updates the star only for "fav-changed"; other subkeys are ignored.
 */
final class FavoriteChangeListener implements BunchListener<ContactBunch>
{
    private RecentDetailsFragment fragment;

    FavoriteChangeListener(final RecentDetailsFragment detailsFragment)
    {
        fragment = detailsFragment;
    }

    @Override
    public final void onChildChanged(final String subkey, final ContactBunch object)
    {
        if (subkey.equals("fav-changed"))
        {
            fragment.updateFavoriteIcon();
        }
    }
}

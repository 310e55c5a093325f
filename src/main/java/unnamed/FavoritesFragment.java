/*
 * Turns the Contacts screen into a favorites list: its filter keeps only contacts whose isFavorite
 * returns true, the empty text reads "No Favorites", search is off, and both the title and action
 * bar title read "Favorites".
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;

public class FavoritesFragment extends Contacts {

    @Override
    protected final Filter<ContactBunch> createFilter() {
        return new Filter<ContactBunch>() {
            @Override
            public final boolean accept(final ContactBunch contactBunch) {
                return contactBunch.isFavorite();

            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base view may be null, in which case the empty text is left unset.
        final View onCreateView = super.onCreateView(inflater, container, savedInstanceState);
        if (onCreateView != null) {
            ((TextView)onCreateView.findViewById(R.id.empty_text)).setText("No Favorites");
        }
        return onCreateView;
    }


    /**
     * Supplies the single change key this screen passes on, in place of the base screen's keys.
     */
    @Override
    protected final String[] getChangeKeys() {
        return new String[]{"fav-changed"};
    }

    @Override
    protected final boolean isSearchEnabled() {
        return false;
    }

    @Override
    public final String getTitle() {
        return "Favorites";
    }

    @Override
    protected final String getActionBarTitle() {
        return "Favorites";
    }


    @Override
    protected final int getHowContactsTextRes() {
        return R.string.how_favorites_text;
    }

}

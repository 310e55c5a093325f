package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SearchView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.settings.CallQualitySettings;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import unnamed.ContactFragments;
import unnamed.FavoritesFragment;

/**
 * Job: browse the phone's contacts in the Contacts tab, sort them by first or last name, search
 * them by name, and make one a favourite, which the Favorites tab then lists, and no longer.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class ContactsJob extends AppJob {
    private static final int SORT_BY_FIRST_NAME = 11;
    private static final int SORT_BY_LAST_NAME = 12;
    private static final int SEARCH = 1;

    /** The names of the phone book a list shows, in its order. */
    static List<String> names(ListView list) {
        List<String> shown = new ArrayList<>();
        for (String row : Screens.rows(list)) {
            for (String[] entry : DeviceContacts.PHONE_BOOK) {
                if (row.contains(entry[0])) {
                    shown.add(entry[0]);
                }
            }
        }
        return shown;
    }

    /** Turns on "Tapping a contact shows its details" in Settings, Call quality, and comes back to the tabs. */
    static void detailsOnTap(AppRun run) {
        run.menu(2002);
        run.waitForScreen(MainSettings.class);
        run.click("Call quality");
        CallQualitySettings settings = run.waitForScreen(CallQualitySettings.class);
        Screens.check(run, settings.getListView(), "Tapping a contact shows its details");
        Screens.back(run);
        Screens.back(run);
        run.screen(ElderixTabsMain.class);
    }

    @Test
    public void browseSortSearchAndFavourites() throws Exception {
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        final ElderixTabsMain tabs = MessagingJob.tabs(run, 3);
        final ListView list = Screens.list(Screens.fragment(tabs, Contacts.class));
        run.waitUntil("the phone book listed", () -> names(list).size() == 4);
        run.print();
        assertEquals(Arrays.asList("Eve Park", "Dan Roe", "Bob Stone", "Carol White"), names(list));

        run.menu(SORT_BY_FIRST_NAME);
        assertEquals(Arrays.asList("Bob Stone", "Carol White", "Dan Roe", "Eve Park"), names(list));
        run.menu(SORT_BY_LAST_NAME);
        assertEquals(Arrays.asList("Eve Park", "Dan Roe", "Bob Stone", "Carol White"), names(list));

        // search by a part of the name
        SearchView search = (SearchView) shadowOf(tabs).getOptionsMenu().findItem(SEARCH).getActionView();
        search.setQuery("ar", true);
        run.idle();
        run.print();
        assertEquals(Arrays.asList("Eve Park", "Carol White"), names(list));
        // the mistake: a name nobody in the phone book has finds no one
        search.setQuery("Zed", true);
        run.idle();
        assertEquals(0, names(list).size());
        search.setQuery("", true);
        run.idle();
        assertEquals(4, names(list).size());
        // the list shows "Updating…" for a moment after each change
        run.pass(1000);

        // a favourite: the star on Dan's details
        detailsOnTap(run);
        Screens.clickRow(run, list, "Dan Roe");
        ContactFragments details = Screens.fragment(tabs, ContactFragments.class);
        Screens.click(run, details, R.id.favoriteMark);
        tabs.selectTab(4);
        run.idle();
        ListView favourites = Screens.list(Screens.fragment(tabs, FavoritesFragment.class));
        run.print();
        assertEquals(Arrays.asList("Dan Roe"), names(favourites));
        assertTrue(run.find("No Favorites") == null);

        // and no longer
        Screens.clickRow(run, favourites, "Dan Roe");
        details = Screens.fragment(tabs, ContactFragments.class);
        Screens.click(run, details, R.id.favoriteMark);
        tabs.selectTab(4);
        run.idle();
        run.print();
        assertEquals(0, names(favourites).size());
        assertTrue(run.find("No Favorites") != null);
    }
}

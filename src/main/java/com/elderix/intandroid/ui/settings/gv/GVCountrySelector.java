/*
 * Lets the user pick the Google Voice home country from three bundled CSV resources, shown as one
 * list in which ListItem section headers are interleaved with CSV rows. onCreate parses the files,
 * builds the mixed list in a fixed order and hands it to GvCountryAdapter. A tap on a CSV row
 * writes two of its columns to AppSettings and closes the screen, so the caller sees the new
 * country when it resumes.
 */
package com.elderix.intandroid.ui.settings.gv;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.SettingsBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityThemer;
import unnamed.AppSettings;
import unnamed.GvCountryAdapter;
import unnamed.ListItem;
import unnamed.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GVCountrySelector extends SettingsBase implements AdapterView.OnItemClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(GVCountrySelector.class);
    /**
     * Holds ListItem headers and List<String> CSV rows side by side; the adapter is given this
     * same list.
     */
    private final List<Object> items = new ArrayList<Object>();
    private GvCountryAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.google_voice_country_title);

        final List<List<String>> usAndCanada;
        final List<List<String>> countries;
        final List<List<String>> territories;
        // All three files must parse: if any read throws IOException, onCreate returns before an
        // adapter is set, so the screen shows no list.
        try {
            usAndCanada = ActivityThemer.parseCsv(StringUtils.toReader(getClass().getResourceAsStream("USandCanada.csv")));
            countries = ActivityThemer.parseCsv(StringUtils.toReader(getClass().getResourceAsStream("Countries.csv")));
            territories = ActivityThemer.parseCsv(StringUtils.toReader(getClass().getResourceAsStream("Territories.csv")));
        } catch (final IOException e) {
            LOG.warn("Missing resources", e);
            return;
        }

        // The add order is the display order, with each header placed directly before its own
        // rows.
        items.clear();
        items.add(new ListItem("Countries with free Google Voice calling"));
        items.addAll(usAndCanada);

        items.add(new ListItem("Other Sovereign Countries"));
        items.addAll(countries);

        items.add(new ListItem("Other Territories"));
        items.addAll(territories);

        adapter = new GvCountryAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> av, final View v, final int position, final long id) {
        // A header row is a ListItem and is ignored; any other row is a CSV row.
        final Object item = getListAdapter().getItem(position);
        if (item instanceof ListItem) {
            return;
        }
        final List<String> items = (List<String>) item;
        // Indexes are zero-based, so each row needs at least seven fields, or get throws
        // IndexOutOfBoundsException; field 6 is passed as the first argument of setCountry and
        // field 5 as the second.
        final String countryCode = items.get(6);
        final String countryName = items.get(5);
        AppSettings.instance.setCountry(countryCode, countryName);
        // GoogleVoiceSettings starts this screen, and its onResume refreshes its list, so the
        // chosen country shows on return.
        finish();
    }

}

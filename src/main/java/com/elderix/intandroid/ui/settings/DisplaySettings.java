/*
 * Shows wallpaper options for four tabs and opens a preview when one is tapped. onCreate works out
 * a 68dp thumbnail size, which other code reads through the static getIconSize. It then makes sure
 * the wallpaper cache is loaded and lists a header row followed by the stored wallpaper entry for
 * each tab name. A tap on a NamedValue row passes that entry's name to WallpaperPreview. onResume
 * redraws the rows so they reflect the current state on return.
 */
package com.elderix.intandroid.ui.settings;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DisplayAdapter;
import unnamed.ListItem;
import unnamed.NamedValue;
import unnamed.WallpaperCache;

public class DisplaySettings extends SettingsBase implements AdapterView.OnItemClickListener {

    public final AppSettings prefs = AppSettings.instance;
    private final List<Object> items = new ArrayList<Object>();
    private DisplayAdapter adapter;
    private Point iconSize;

    /**
     * Returns null until onCreate has run on the given instance.
     */
    public static Point getIconSize(DisplaySettings settings) {
        return settings.iconSize;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.display_options);
        setListAdapter(null);

        // Converts 68dp to pixels for this screen's density; at density 2.0 that is 136 px. The
        // cast truncates any fraction.
        final int tumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
        iconSize = new Point(tumbnailSize, tumbnailSize);

        // The cache is loaded before the wallpaper entries are looked up and the adapter is built.
        WallpaperCache.instance.ensureLoaded(this);

        items.clear();
        items.add(new ListItem(getString(R.string.wallpaper)));
        // Header at position 0, then the four tabs at positions 1 to 4. The literal strings are
        // the lookup keys for each tab's wallpaper.
        items.add(prefs.findWallpaper("Recent Calls"));
        items.add(prefs.findWallpaper("Recent Messages"));
        items.add(prefs.findWallpaper("Contacts"));
        items.add(prefs.findWallpaper("Favorites"));

        adapter = new DisplayAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object value = getListAdapter().getItem(position);

        // Only exact NamedValue rows react, so the header row is ignored.
        if (value.getClass() == NamedValue.class) {
            NamedValue value1 = (NamedValue) value;
            Intent i = new Intent(this, WallpaperPreview.class);
            // The entry's name, such as the tab key, tells the preview which tab is being edited.
            i.putExtra("PICKED TAB", value1.getName());
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the existing rows; the item list and adapter stay the same.
        getListView().invalidateViews();
    }
}

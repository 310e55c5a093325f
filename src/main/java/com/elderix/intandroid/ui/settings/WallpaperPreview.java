/*
 * Lists wallpapers built from two parallel string-array resources. A click stores the chosen path
 * for the tab named in the intent and closes the screen. The screen asks WallpaperCache to load
 * and listens for its wallpapers-loaded message, redrawing the list when it arrives; the listener
 * is registered in onCreate and removed in onDestroy. getPreviewSize gives callers holding the
 * activity the square thumbnail size.
 */
package com.elderix.intandroid.ui.settings;

import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.EventListener2;
import unnamed.MessageDispatcher;
import unnamed.KeyValueMap;
import unnamed.WallpaperAdapter;
import unnamed.WallpaperCache;
import unnamed.WallpaperItem;

public class WallpaperPreview extends SettingsBase implements AdapterView.OnItemClickListener {

    WallpaperAdapter adapter;

    private final List<Object> items = new ArrayList<Object>();

    private String pickedTab = null;

    /**
     * Captured when the activity is constructed and not read again later.
     */
    private AppSettings settings = AppSettings.instance;

    private Point previewSize;

    public static Point getPreviewSize(WallpaperPreview preview) {
        return preview.previewSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 68dp to pixels for a square preview, so at density 2 it is 136 by 136 px.
        int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
        previewSize = new Point(pixelSize, pixelSize);

        WallpaperCache.instance.ensureLoaded(this);
        // wallpapersListener is set by a field initializer, so it already exists when onCreate
        // registers it here.
        MessageDispatcher.instance.register(wallpapersListener, "wallpapers-loaded", WallpaperCache.instance);

        // PICKED TAB serves as both the title and the key passed to updateWallpaper, and the
        // extras bundle must be present.
        pickedTab = getIntent().getExtras().getString("PICKED TAB");

        setTitle(pickedTab);

        items.clear();


        String []wpTitles = getResources().getStringArray(R.array.wallpapers_storage);
        String []wpPaths = getResources().getStringArray(R.array.wallpapers_jpg);
        // Titles and paths pair up by index. If the arrays differ in length, no items are added
        // and the list stays empty.
        if (wpTitles != null && wpPaths != null && wpTitles.length == wpPaths.length) {
            for (int i = 0; i < wpTitles.length; ++i) {
                WallpaperItem item = new WallpaperItem();
                item.name =  wpTitles[i];
                item.path = wpPaths[i];
                items.add(item);
            }
        }

        adapter = new WallpaperAdapter(this, items);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        MessageDispatcher.instance.unregister(wallpapersListener, "wallpapers-loaded");
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = getListAdapter().getItem(position);
        // Only WallpaperItem rows respond to a click.
        if (obj.getClass() == WallpaperItem.class) {
            WallpaperItem item = (WallpaperItem) obj;
            settings.updateWallpaper(item.path, pickedTab);
            // Closes right after saving, with no confirmation step.
            finish();
        }
    }

    private final EventListener2 wallpapersListener = new EventListener2() {
        @Override
        public void onNotify(KeyValueMap data, String key) {
            // Rebinds the rows so previews loaded by the cache appear.
            adapter.notifyDataSetChanged();
        }
    };
}

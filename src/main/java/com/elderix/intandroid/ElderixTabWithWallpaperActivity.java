package com.elderix.intandroid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elderix.intandroid.base.activity.ElderixListActivity;

import unnamed.AppSettings;
import unnamed.MessageDispatcher;
import unnamed.EventListener2;
import unnamed.KeyValueMap;
import unnamed.StringUtils;
import unnamed.WallpaperCache;

/**
 * An abstract activity that allows to set a wallpaper, that depends on the view key
 * returned by {@link #getWallpaperKey()}.
 */
public abstract class ElderixTabWithWallpaperActivity extends ElderixListActivity {
    protected abstract String getWallpaperKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String key = getWallpaperKey();
        // The key is read only once here; applyWallpaper reads it again each time it runs.
        if (key != null) {
            setContentView(R.layout.recents);
            registerForContextMenu(getListView());

            applyWallpaper();

            MessageDispatcher.instance.register(wallpaperListener, "wp.changed", AppSettings.instance);
            MessageDispatcher.instance.register(loadedListener, "wallpapers-loaded", WallpaperCache.instance);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering runs even when a null key meant the listeners were never registered.
        MessageDispatcher.instance.unregister(wallpaperListener, "wp.changed");
        MessageDispatcher.instance.unregister(loadedListener, "wallpapers-loaded");

        super.onDestroy();
    }

    /*package*/
    final void applyWallpaper() {
        String key = getWallpaperKey();
        if (key != null) {
            ListView listView = getListView();
            ImageView img = (ImageView) findViewById(R.id.wallpaper);

            String name = AppSettings.instance.getWallpaperName(key);
            if (name == null || StringUtils.areEqual(name, "No Wallpaper")) {
                img.setVisibility(View.GONE);
            } else {
                // Makes sure the cache starts loading. When it finishes, the "wallpapers-loaded"
                // event calls this method again.
                WallpaperCache.instance.ensureLoaded(this);
                img.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Point screenSize = new Point(metrics.widthPixels, metrics.heightPixels);

                Bitmap bitmap = WallpaperCache.loadWallpaper(name, this, screenSize);
                img.setImageBitmap(bitmap);
                // Gives the list a dark background at alpha 172 of 255, about 67% opaque, so list
                // text stays readable over the image.
                listView.setBackgroundColor(Color.argb(172, 0, 0, 0));
            }
        }
    }

    /**
     * Loads wallpaper whenever it is changed in the settings
     */
    private final EventListener2 wallpaperListener = new EventListener2() {
        @Override
        public void onNotify(KeyValueMap src, String pt) {
            applyWallpaper();
        }
    };

    /**
     * Loads wallpaper whenever the wallpaper cache has been loaded
     */
    private final EventListener2 loadedListener = new EventListener2() {
        @Override
        public void onNotify(KeyValueMap src, String pt) {
            applyWallpaper();
        }
    };
}

/*
 * Keeps a tab's background in line with its configured wallpaper: the wallpaper for the tab's
 * title is applied on creation and again whenever the settings or the wallpaper cache dispatch
 * their change events. Calling dispose unregisters both listeners and detaches the host.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.elderix.intandroid.R;

public final class WallpaperBackground {

    private TabView host;

    public WallpaperBackground(final TabView h) {
        // Without a title there is no wallpaper setting to look up, so nothing is applied or
        // registered and host stays null.
        if (h.getTitle() != null) {
            host = h;
            applyBackground();
            MessageDispatcher.instance.register(wallpaperListener, "wp.changed", AppSettings.instance);
            MessageDispatcher.instance.register(wallpapersLoadedListener, "wallpapers-loaded", WallpaperCache.instance);
        } else {
            host = null;
        }
    }

    public final void dispose() {
        MessageDispatcher.instance.unregister(wallpaperListener, "wp.changed");
        MessageDispatcher.instance.unregister(wallpapersLoadedListener, "wallpapers-loaded");
        // Clearing host makes any later applyBackground call return at once.
        host = null;
    }

    final void applyBackground() {
        if (host == null) return;
        // Works on a local copy so the rest of the method keeps a non-null host even if dispose
        // clears the field meanwhile.
        final TabView host = this.host;
        if (host == null) return;
        final String title = host.getTitle();
        if (title == null) return;
        final View contentView = host.getContentView();
        final ImageView imgView = host.getImageView();
        final Context c = host.getContext();
        if (contentView == null || imgView == null || c == null) return;
        final String wpName = AppSettings.instance.getWallpaperName(title);

        final Resources r = c.getResources();
        // Any name other than No Wallpaper, compared case-insensitively, shows the image loaded
        // for the screen's pixel size over the wallpaper list color.
        if (wpName != null && !StringUtils.equalsIgnoreCase(wpName, "No Wallpaper")) {
            WallpaperCache.instance.ensureLoaded(c);
            imgView.setVisibility(View.VISIBLE);
            final DisplayMetrics metrics = r.getDisplayMetrics();
            final Point screenSz = new Point(metrics.widthPixels, metrics.heightPixels);
            final Bitmap foto = WallpaperCache.loadWallpaper(wpName, c, screenSz);
            imgView.setImageBitmap(foto);
            contentView.setBackgroundColor(r.getColor(R.color.list_background_wp));
        } else {
            // Without a wallpaper the image is hidden; large layouts use a transparent background,
            // others the plain list color.
            if (AppSettings.isLargeLayout()) {
                contentView.setBackgroundColor(r.getColor(android.R.color.transparent));
                imgView.setVisibility(View.GONE);
            } else {
                contentView.setBackgroundColor(r.getColor(R.color.list_background));
                imgView.setVisibility(View.GONE);
            }
        }
    }

    private final EventListener2 wallpaperListener = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap sender, final String eventId) {
            applyBackground();
        }
    };

    private final EventListener2 wallpapersLoadedListener = new EventListener2() {
        @Override
        public final void onNotify(final KeyValueMap sender, final String eventId) {
            applyBackground();
        }
    };
}

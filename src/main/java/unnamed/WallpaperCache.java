/*
 * Keeps a set of wallpaper images in the app's private wp directory and decodes them at a reduced
 * size. ensureLoaded checks the names from a string array resource, and if any file is missing it
 * downloads them one by one on an AsyncTask, stopping at the first failure; either way it reports
 * the outcome with a wallpapers-loaded message whose ready flag tells success. The loaded field
 * tells calls apart: null means not checked or last download failed, FALSE means a download is
 * running, TRUE means all files are present.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.elderix.intandroid.R;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wallpaper downloader to download backgrounds or wallpapers used
 * to customize application screen.
 *
 */
public class WallpaperCache
{

    private static final Logger log = LoggerFactory.getLogger(WallpaperCache.class);

    public static final WallpaperCache instance = new WallpaperCache();

    Boolean loaded;

    private WallpaperCache() { }

    /**
     * Assures all wallpapers are cached locally.
     */
    public final void ensureLoaded(final Context context) {
        if (loaded != null) {
            return;
        }

        final File dir = context.getDir("wp", Context.MODE_PRIVATE);
        final String[] names = context.getResources()
                .getStringArray(R.array.wallpapers_jpg);

        // first check if all resources already downloaded
        for (int i = 1; i < names.length; i++) {
            // Names are read from index 1 on, so the first array entry is neither checked nor
            // downloaded.
            final String wpName = names[i];
            if (!wallpaperFile(dir, wpName).exists()) {
                loaded = Boolean.FALSE;
                break;
            }
        }

        // An identity check works here because loaded only ever holds the Boolean.FALSE or
        // Boolean.TRUE constants or null.
        if (loaded != Boolean.FALSE) {
            // all wallpapers are ready
            loaded = Boolean.TRUE;
            notifyLoaded(true);
            return;
        }

        // Setting FALSE above before starting this task makes further calls return early until the
        // task finishes.
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] o) {
                for (int i = 1; i < names.length; i++) {
                    final String wpName = names[i];
                    if (!downloadWallpaper(wpName, dir)) {
                        return null;
                    }
                }

                return Boolean.TRUE;
            }

            @Override
            protected final void onPostExecute(Object lOrResult) {
                // A failed run returns null, which resets loaded so the next ensureLoaded call
                // checks and downloads again; a run that returns TRUE marks the cache complete.
                loaded = (Boolean) lOrResult;
                notifyLoaded(loaded == Boolean.TRUE);
            }
        }.execute(new Void[]{null});
    }

    public static Bitmap loadWallpaper(final String name, final Context context, final Point targetSize) {
        final File wpPath = wallpaperFile(context.getDir("wp", Context.MODE_PRIVATE), name);
        if (wpPath == null) {
            return null;
        }

        return decodeSampled(wpPath, targetSize);
    }

    private static Bitmap decodeSampled(final File file, final Point targetSize) {
        Bitmap bmp = null;
        // Without a target size nothing is decoded and null is returned.
        if (targetSize != null) {
            final String filePath = file.getAbsolutePath();
            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                // Calculate sample size and decode bitmap using it
                int widthTmp = options.outWidth, heightTmp = options.outHeight;
                int scale = 1;
                // Doubles the scale while the halved image still covers the target; for 1600x1200 and
                // 400x300 the loop stops at scale 4, giving 400x300.
                while (widthTmp / (scale * 2) >= targetSize.x &&
                        heightTmp / (scale * 2) >= targetSize.y) {
                    scale *= 2;
                }

                final BitmapFactory.Options o2 = new BitmapFactory.Options();
                // The decoder keeps every scale-th pixel per side, so scale 4 shrinks each side to
                // a quarter.
                o2.inSampleSize = scale;
                bmp = BitmapFactory.decodeFile(filePath, o2);
            } catch (OutOfMemoryError e) {
                // Running out of memory is logged and yields null rather than crashing.
                log.warn("Not enough memory to decode image {}", e.getMessage());
            }
        }
        return bmp;
    }

    final void notifyLoaded(final boolean success) {
        MessageDispatcher.instance.notifyAsync(this, "wallpapers-loaded",
                MessageDispatcher.instance.createBunchDirect(
                        "ready", success));
    }

    /**
     * Downloads wallpaper from the content server.
     */
    static boolean downloadWallpaper(final String name, final File dir) {
        final File wallpaperFile = wallpaperFile(dir, name);
        // An existing file counts as downloaded, so a retry only fetches what is still missing.
        if (wallpaperFile.exists()) {
            return true;
        }

        log.info("Trying to download {}", name);

        // download if file doesn't exists
        final String url = "http://media.example/wp/" + name + ".jpg";

        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet get = new HttpGet(url);
        try {
            final HttpResponse response = client.execute(get);
            final int statusCode = response.getStatusLine().getStatusCode();

            // Any status below 300 is treated as success; anything else returns false without
            // writing a file.
            boolean ok = statusCode < 300;
            if (ok) {
                // write whole stream to file
                final byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                // The whole body is held in memory before the file is opened, so a failed read
                // leaves no file behind.
                final FileOutputStream out = new FileOutputStream(wallpaperFile);
                out.write(bytes);
                out.close();
            } else {
                return false;
            }
        } catch (Exception e) {
            log.warn("Failed to download " + name, e);
            return false;
        }

        return true;
    }

    private static File wallpaperFile(final File wpDir, final String name) {
        return new File(wpDir, name + ".jpg");
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.settings.DisplaySettings;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.WallpaperPreview;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;

/** A wallpaper per tab, the pictures downloaded from the server. */
@RunWith(AppProcess.class)
public class WallpaperJob extends AppJob {

    @Test
    public void blueWallpaperOnTheContactsTab() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Wallpapers", DisplaySettings.class);
        final File dir = RuntimeEnvironment.getApplication().getDir("wp", 0);
        run.waitUntil("the wallpapers are downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(dir, "wp_blue.jpg").length() > 0 && new File(dir, "wp_green.jpg").length() > 0
                        && new File(dir, "wp_sand.jpg").length() > 0;
            }
        });

        run.click("Contacts");
        run.waitForScreen(WallpaperPreview.class);
        run.click("Blue");
        run.waitForScreen(DisplaySettings.class);
        assertEquals("wp_blue", AppSettings.instance.getWallpaperName("Contacts"));
        assertNotNull(((ImageView) SettingsRun.row(run, "Contacts").findViewById(R.id.wp_image)).getDrawable());

        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        ImageView wallpaper = contacts(tabs).getImageView();
        assertEquals(View.VISIBLE, wallpaper.getVisibility());
        Bitmap shown = ((BitmapDrawable) wallpaper.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        System.out.println("[run] the Contacts tab shows a " + shown.getWidth() + "x" + shown.getHeight()
                + " wallpaper, colour #" + Integer.toHexString(pixel));
        assertTrue(Color.blue(pixel) > Color.red(pixel) && Color.blue(pixel) > Color.green(pixel));
    }

    private static Contacts contacts(ElderixTabsMain tabs) {
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof Contacts) {
                return (Contacts) f;
            }
        }
        throw new AssertionError("no Contacts tab");
    }
}

/*
 * Locks the screen orientation through ActivityThemer and obtains the WallpaperManager for the
 * application context, without keeping the returned instance.
 */
package com.elderix.intandroid.ui.settings;

import android.app.WallpaperManager;
import android.os.Bundle;

import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.ActivityThemer;

public class SetWallpaper extends ElderixActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityThemer.lockOrientation(this);

        WallpaperManager.getInstance(getApplicationContext());

    }
}

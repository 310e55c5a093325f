package com.elderix.intandroid;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout in R.layout inflates, on a normal and on a large screen, with the app's theme.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflates() throws IllegalAccessException {
        List<String> failures = new ArrayList<String>();
        inflateAll("normal", failures);
        RuntimeEnvironment.setQualifiers("+large");
        inflateAll("large", failures);
        assertTrue(failures.size() + " failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    private static void inflateAll(String screen, List<String> failures) throws IllegalAccessException {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light_DarkActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field layout : R.layout.class.getFields()) {
            try {
                // attached to a parent so that <merge> layouts inflate too
                inflater.inflate(layout.getInt(null), new FrameLayout(context), true);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(screen + " " + layout.getName() + ": " + cause);
            }
        }
    }
}

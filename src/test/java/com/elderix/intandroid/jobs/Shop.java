package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.iap3.IAPDialog;
import com.mopub.mobileads.MraidView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Store;

/**
 * What the purchase and ad jobs share: a run whose Play Store sells the stand-in's catalogue, the
 * store's purchase screen a screen of the app opens, and the banner ad a screen shows.
 */
final class Shop {
    private Shop() {
    }

    /** Starts signed in, the Play Store selling each product of the stand-in's catalogue at its price. */
    static AppRun signedIn(String email, String password, String number) throws Exception {
        Backend.start();
        StringBuilder products = new StringBuilder();
        for (Store.Product p : Backend.catalogue()) {
            products.append(products.length() == 0 ? "" : ",").append(p.sku).append('=').append(p.price);
        }
        System.setProperty("play.billing.products", products.toString());
        return AppRun.signedIn(email, password, number);
    }

    /** Waits until the screen opens the store's purchase screen, then goes through it. */
    static void storeScreen(AppRun run, final Activity screen) {
        run.waitUntil("the store's purchase screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).getLastIntentSenderRequest() != null;
            }
        });
        run.follow();
    }

    /**
     * A while after a paid purchase: the app handled it once, so no consume failed ("error 8") and
     * the Congratulations screen opened this many times.
     */
    static void handledOnce(AppRun run, int congratulations) {
        run.pass(3000);
        run.follow();
        assertFalse("the purchase handled twice", ShadowToast.showedToast("Failed to record purchase with Google play, error 8"));
        assertEquals(run.history().toString(), congratulations,
                Collections.frequency(run.history(), "AmazonLoginCongratulations"));
    }

    /** The banner ad the screen shows (the MoPub stand-in's view with an ad loaded), or null. */
    static MraidView banner(Activity screen) {
        return banner(screen.getWindow().getDecorView());
    }

    private static MraidView banner(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof MraidView && shadowOf((MraidView) v).getLastLoadDataWithBaseURL() != null) {
            return (MraidView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MraidView found = banner(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** On the premium screen (of a legacy account): takes the free trial the server offers, then closes it. */
    static void freeTrial(AppRun run) {
        run.waitForScreen(IAPDialog.class);
        run.waitForText("Free Trial");
        clickButton(run, "Free Trial");
        run.waitForText("Premium valid until");
        run.screen().finish();
    }

    /** Taps the button showing this text in a row of the screen's list (a row's own button). */
    static void clickButton(AppRun run, String text) {
        ListView list = ((ListActivity) run.screen()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Button button = row == null ? null : (Button) row.findViewById(R.id.buy_button);
            if (button != null && text.equals(button.getText().toString())) {
                System.out.println("[run] click button \"" + text + "\" in row " + i);
                button.performClick();
                run.idle();
                return;
            }
        }
        throw new AssertionError("No button \"" + text + "\"\n" + run.show());
    }
}

package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.WebViewActivity;
import com.elderix.intandroid.ui.help.AboutActivity;
import com.elderix.intandroid.ui.help.SupportActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import stubserver.Backend;
import unnamed.AppSettings;

/** The help pages (how-to, FAQ), support and about, from the Help menu of the tabs. */
@RunWith(AppProcess.class)
public class HelpJob extends AppJob {

    @Test
    public void helpPages() throws Exception {
        run = SettingsRun.legacy();
        assertEquals("[How to, Support, About, FAQ]", helpMenu().toString());

        help("How to");
        run.waitForScreen(WebViewActivity.class);
        assertEquals("howto", page());
        SettingsRun.back(run);

        help("FAQ");
        run.waitForScreen(WebViewActivity.class);
        assertEquals("faq", page());
        SettingsRun.back(run);

        help("Support");
        assertEquals("Support", run.waitForScreen(SupportActivity.class).getTitle().toString());
        assertEquals("contact", page());
        SettingsRun.back(run);

        help("About");
        assertEquals("About", run.waitForScreen(AboutActivity.class).getTitle().toString());
        assertEquals("about", page());
        // a link on the page opens in the same screen
        WebView web = webView(run.screen().getWindow().getDecorView());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.dialpoint.example/privacy.html"));
    }

    @Test
    public void textWithoutGoogleVoiceOffersTheHowTo() throws Exception {
        // a US user
        AppSettings.instance.setCountry("us", "1");
        run = SettingsRun.legacy();
        SettingsRun.dial(run, "2125550199");
        System.out.println("[run] tap the message button");
        run.screen().findViewById(R.id.dialer_sms_button).performClick();
        run.waitForText("Activation Required");
        run.click("View Setup HowTo");
        run.waitForScreen(WebViewActivity.class);
        assertEquals("howto", page());
        assertTrue(Backend.outbox().isEmpty());
    }

    /** The items of the Help menu of the tabs' options menu, as the app builds it now. */
    private List<String> helpMenu() {
        List<String> titles = new ArrayList<String>();
        Menu help = helpItem().getSubMenu();
        for (int i = 0; i < help.size(); i++) {
            titles.add(help.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private MenuItem helpItem() {
        Activity tabs = run.screen();
        Menu menu = new RoboMenu(tabs);
        tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        tabs.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Help".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No Help in the options menu\n" + run.show());
    }

    /** Menu, Help, then the item with this title. */
    private void help(String title) {
        Menu help = helpItem().getSubMenu();
        for (int i = 0; i < help.size(); i++) {
            if (title.equals(help.getItem(i).getTitle().toString())) {
                System.out.println("[run] menu Help, \"" + title + "\"");
                run.screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, help.getItem(i));
                run.idle();
                return;
            }
        }
        throw new AssertionError("No \"" + title + "\" under Help");
    }

    /**
     * The title of the page the screen's web view was asked to show, as the web view would load it
     * (Robolectric's web view loads nothing itself): fetched from its address.
     */
    private String page() throws Exception {
        String url = shadowOf(webView(run.screen().getWindow().getDecorView())).getLastLoadedUrl();
        System.out.println("[run] page " + url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        try {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return html.replaceFirst("(?s).*<title>(.*)</title>.*", "$1");
        } finally {
            in.close();
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

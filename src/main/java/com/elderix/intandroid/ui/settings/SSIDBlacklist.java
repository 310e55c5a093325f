/*
 * Shows the current Wi-Fi network and a list of blacklisted entries from AppSettings, and rebuilds
 * the whole list each time rebuildList runs. refreshList and getCurrentSsid expose that rebuild,
 * and the SSID read at creation, to callers holding the activity. When wifiChanged has been set,
 * closing the screen asks the XMPP service's universe to check connectivity again.
 */
package com.elderix.intandroid.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.BlacklistedWifi;
import unnamed.CurrentWifiItem;
import unnamed.ListItem;
import unnamed.SsidBlacklistAdapter;

public class SSIDBlacklist extends SettingsBase implements AdapterView.OnItemClickListener {

    private SsidBlacklistAdapter adapter;

    /**
     * Read once in onCreate; rebuildList does not refresh it.
     */
    private String currentSsid = null;
    private final List<Object> items = new ArrayList<Object>();
    public boolean wifiChanged = false;


    public static String getCurrentSsid(SSIDBlacklist blacklist) {
        return blacklist.currentSsid;
    }

    public static void refreshList(SSIDBlacklist blacklist) {
        blacklist.rebuildList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A changed list makes the connection check the network again when the screen closes.
        if (wifiChanged)
            ElderixApplication.getXmppService().getUniverse().setConnectivity(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.blacklist_title);
        currentSsid = AppSettings.getCurrentWifiSsid();


        rebuildList();

        getListView().setOnItemClickListener(this);
    }

    private void rebuildList() {
        // Detaches the old adapter before items is cleared, so the list view never draws from the
        // list while it is being emptied and refilled.
        setListAdapter(null);

        items.clear();

        // The header text says whether the current Wi-Fi is blocked, and it is read fresh on every
        // rebuild.
        items.add(new ListItem(getString(AppSettings.instance.isCurrentWifiBlocked() ? R.string.current_wifi_blocked: R.string.current_wifi)));
        items.add(new CurrentWifiItem());

        String[] blockedNumbers = AppSettings.instance.getBlockedNumbers();
        // A null array leaves out both the header and the entries, while an empty array shows the
        // header alone.
        if (blockedNumbers != null) {
            items.add(new ListItem(getString(R.string.blacklisted_list)));
            for (String blockedNumber: blockedNumbers) {
                items.add(new BlacklistedWifi(blockedNumber));
            }
        }
        adapter = new SsidBlacklistAdapter(this, items);
        setListAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}

package com.elderix.intandroid.widgets;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elderix.intandroid.ActivityHolder;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.Contacts;
import com.elderix.intandroid.ui.recents.Calls;
import com.elderix.intandroid.ui.settings.MainSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DialerFragment;
import unnamed.FavoritesFragment;
import unnamed.RecentMessagesFragment;
import unnamed.TabType;
import unnamed.TabletTabsAdapter;

/**
 * Vertical tab strip of the large layout, in place of the action bar tabs: the same five pages
 * (shown in the main container) and a settings tab that opens the settings screen.
 */
public class TabletTabs extends ListView implements AdapterView.OnItemClickListener {

    private final List<TabletTab> tabs = new ArrayList<TabletTab>();
    private ActivityHolder listener;
    private TabType selected;

    public TabletTabs(Context context) {
        this(context, null);
    }

    public TabletTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setOnItemClickListener(this);
    }

    public final void setListener(ActivityHolder listener) {
        this.listener = listener;
    }

    /**
     * Builds the tabs anew (with new badges) and keeps the selected one checked.
     */
    public final void refresh() {
        final Context context = getContext();
        tabs.clear();
        tabs.add(new TabletTab(context, TabType.DIALPAD, R.drawable.keypad_dark, false));
        tabs.add(new TabletTab(context, TabType.CALLS, R.drawable.calls_dark, true));
        tabs.add(new TabletTab(context, TabType.MESSAGES, R.drawable.texts_dark, true));
        tabs.add(new TabletTab(context, TabType.CONTACTS, R.drawable.contacts_dark, false));
        tabs.add(new TabletTab(context, TabType.FAVORITES, R.drawable.favorites_dark, false));
        tabs.add(new TabletTab(context, TabType.SETTINGS, android.R.drawable.ic_menu_preferences, false));
        setAdapter(new TabletTabsAdapter(this, context, tabs));
        checkSelected();
    }

    private void checkSelected() {
        if (selected != null) {
            setItemChecked(tabs.indexOf(tabFor(selected)), true);
        }
    }

    public final void applyConfiguration(Configuration config) {
        refresh();
    }

    /**
     * Null for a type the strip does not show.
     */
    public final TabletTab tabFor(TabType type) {
        for (TabletTab tab : tabs) {
            if (tab.getType() == type) {
                return tab;
            }
        }
        return null;
    }

    public final TabType getSelectedTab() {
        return selected;
    }

    /**
     * Shows the page of the given type in the main container, as its only back stack entry, and
     * stores it as the tab to open next time.
     */
    public final void select(TabType type) {
        final TabletTab tab = tabFor(type);
        if (tab == null) {
            return;
        }
        selected = type;
        checkSelected();
        AppSettings.instance.setSelectedTabIndex(ElderixTabsMain.tabIndex(type));
        final Class<?> page;
        switch (type) {
            case DIALPAD:
                page = DialerFragment.class;
                break;
            case CALLS:
                page = Calls.class;
                break;
            case MESSAGES:
                page = RecentMessagesFragment.class;
                break;
            case CONTACTS:
                page = Contacts.class;
                break;
            default:
                page = FavoritesFragment.class;
                break;
        }
        listener.activity.pushMainFragment(Fragment.instantiate(getContext(), page.getName(), null));
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TabType type = tabs.get(position).getType();
        if (type == TabType.SETTINGS) {
            // Settings is a screen of its own: the checked tab stays the page on show.
            setItemChecked(position, false);
            checkSelected();
            getContext().startActivity(new Intent(getContext(), MainSettings.class));
        } else {
            select(type);
        }
    }
}

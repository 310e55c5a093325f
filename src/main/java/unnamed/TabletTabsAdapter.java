/*
 * Adapter over a list of TabletTab views in which each item is itself the row: getView returns it
 * directly, ignores convertView, and swaps in a transparent zero-height placeholder for the INVITE
 * tab outside portrait.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.elderix.intandroid.widgets.TabletTab;
import com.elderix.intandroid.widgets.TabletTabs;

import java.util.List;

/** Tablet tabs adapter. */
public final class TabletTabsAdapter extends BaseAdapter {

    private TabletTabs tabs;
    private Context context;
    private List<TabletTab> items;    

    /**
     * The raw List is stored unchecked; an element that is not a TabletTab fails with
     * ClassCastException in getView.
     */
    public TabletTabsAdapter(TabletTabs tabs, Context context, List items) {
        this.tabs = tabs;
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Item ids come from hashCode, so items with equal hash codes share an id.
        return getItem(position).hashCode();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final TabletTab tabsItem = this.items.get(position);
        View view = tabsItem;
        // The invite tab is shown in portrait only; otherwise an empty placeholder takes its place
        if (tabsItem.getType() == TabType.INVITE && context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            view = new View(this.tabs.getContext());
            view.setBackgroundColor(0);
            // -1 is MATCH_PARENT for the width and 0 the height, so the row takes no vertical
            // space; a new placeholder is made on every call.
            view.setLayoutParams(new AbsListView.LayoutParams(-1, 0));
        }        
        return view;
    }
}

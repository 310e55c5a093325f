/*
 * Abstract list adapter over a list that mixes ListItem entries with data items. The constructor
 * numbers each distinct item class once, and those numbers serve as view types; ListItem rows are
 * rendered here and disabled, while every other item is rendered by the subclass's getItemView and
 * tagged with itself.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TypedListAdapter extends BaseAdapter {

    /**
     * Filled only in the constructor, so a class that first enters the list later has no entry.
     */
    private final Map<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();
    protected final Context context;
    protected final LayoutInflater inflater;
    private List<?> items;

    public TypedListAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        registerViewTypes();
    }

    // Assigns a view type to each distinct item class
    private void registerViewTypes() {
        // Numbers follow first appearance, e.g. ListItem, String, ListItem, Integer gives ListItem
        // 0, String 1, Integer 2 and a type count of 3.
        int index = 0;

        for (Object item : items) {
            Class<?> clazz = item.getClass();
            if (!viewTypes.containsKey(clazz)) {
                viewTypes.put(clazz, index++);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public int getViewTypeCount() {
        // At least 1 because ListView rejects a view type count below 1, which an empty list would
        // otherwise produce.
        return Math.max(1, viewTypes.size());
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        int code;
        if (item != null) {
            Integer type = viewTypes.get(item.getClass());
            // A null item or a class missing from the map gets Integer.MIN_VALUE.
            code = type == null ? Integer.MIN_VALUE : type;
        } else {
            code = Integer.MIN_VALUE;
        }
        return code;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False so the list asks isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Integer code = viewTypes.get(ListItem.class);
        // All ListItem rows share one type, so headers and custom-layout rows alike are disabled;
        // with no ListItem in the list every row is enabled.
        return code == null || getItemViewType(position) != code;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View v;

        if (item instanceof ListItem) {
            ListItem listItem = (ListItem) item;
            if (listItem.layoutRes < 0) {
                TextView tv;
                // Reuses convertView only when it is a TextView, since custom-layout rows share
                // this view type and may come back here.
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    // A new header takes the platform list separator style and the bold AppFont
                    // typeface; a reused TextView keeps its earlier styling.
                    tv = new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
                    tv.setTypeface(AppFont.bold.getTypeface(parent.getContext()));
                }
                tv.setText(((ListItem) item).text);
                v = tv;
            } else {
                // Any convertView given is reused as is and searched for R.id.text.
                if (convertView == null) {
                    convertView = inflater.inflate(listItem.layoutRes, parent, false);
                }
                TextView tv = (TextView) convertView.findViewById(R.id.text);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                // The text is parsed as HTML, and the link movement method makes its links
                // clickable.
                tv.setText(Html.fromHtml(listItem.text));
                v = convertView;
            }
        } else {
            // 'item' is real data item.
            // Will save it to tag
            v = getItemView(item, position, convertView, parent);
            // Set after getItemView returns, so it replaces any tag the subclass put on the view.
            v.setTag(item);
        }
        return v;
    }

    protected abstract View getItemView(Object item, int position, View convertView, ViewGroup parent);
}

package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.DisplaySettings;

import java.util.List;

/**
 * Adapter for the display settings list: each NamedValue row shows a tab's name beside a thumbnail
 * of its wallpaper.
 */
public final class DisplayAdapter extends TypedListAdapter {

    private final DisplaySettings settings;

    public DisplayAdapter(DisplaySettings settings, List<Object> items) {
        super(settings, items);
        this.settings = settings;
    }

    @Override
    protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
        View row = null;
        if (item.getClass() == NamedValue.class) {
            final NamedValue wallpaper = (NamedValue) item;
            row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.wp_list_item, parent, false);
                ((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
            }
            // The value is the wallpaper's name; one not downloaded gives no thumbnail.
            ((ImageView) row.findViewById(R.id.wp_image)).setImageBitmap(WallpaperCache.loadWallpaper(wallpaper.value,
                    settings, DisplaySettings.getIconSize(settings)));
            ((TextView) row.findViewById(R.id.label)).setText(wallpaper.getName());
            row.setEnabled(true);
        }
        return row;
    }
}

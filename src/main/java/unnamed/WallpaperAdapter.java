/*
 * Builds wallpaper choices as rows with a preview image and a name. Each bitmap is loaded through
 * WallpaperCache at the preview size the screen reports. Items other than WallpaperItem give a
 * null row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.WallpaperPreview;

import java.util.List;

public final class WallpaperAdapter extends TypedListAdapter{
	
	private WallpaperPreview preview;
    
	public  WallpaperAdapter (
            WallpaperPreview preview,
            List<Object> items) {

        super(preview, items);
        this.preview = preview;   
    }

    @Override
    protected final View getItemView(Object itemsForThisSection, final int section, View optConvertView, ViewGroup parent) {

        LayoutInflater viewCreator;
        View row = null;
        Class<? extends Object> classOfItem = itemsForThisSection.getClass();
        if (classOfItem == WallpaperItem.class) {
            
            row = optConvertView;
            final WallpaperItem wallpaperItem = (WallpaperItem) itemsForThisSection;
            
            // The label font is set only at inflation; a recycled row keeps it.
            if (optConvertView == null) {
                
                viewCreator = this.inflater;
                row = viewCreator.inflate(R.layout.wp_list_item,parent, false);
                ((TextView)row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
                
            }
            
            // The tag keeps the item on the row. The image is fetched from WallpaperCache on every
            // bind, because a recycled row still shows the previous wallpaper.
            row.setTag(wallpaperItem);
            ((ImageView)row.findViewById(R.id.wp_image)).setImageBitmap(WallpaperCache.loadWallpaper(wallpaperItem.path, 
            																						preview, 
            																						WallpaperPreview.getPreviewSize(preview)));
            ((ImageView)row.findViewById(R.id.wp_image)).setVisibility(View.VISIBLE);
						
                        // Visibility and enabled state are set on every bind, so a recycled row
                        // always ends up visible and enabled.
                        TextView labelView = ((TextView)row.findViewById(R.id.label));
                        labelView.setVisibility(View.VISIBLE);
                        row.setEnabled(true);
                        labelView.setText(wallpaperItem.name);
                  
        }
        return row;
    }
    
}

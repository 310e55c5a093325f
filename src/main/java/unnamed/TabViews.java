/*
 * Builds and drives the three child views of one sliding tab, an icon, an indicator and a text
 * label, which the constructor adds to the given SlidingTab. setResources and setLabel change what
 * they show, hide, show and setState2 change visibility and highlighting, and layoutTabs places
 * them from the intrinsic sizes of the icon background and indicator drawable. While the public
 * selected flag is true, hide, show and setState2 return at once and leave the views as they are.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.widgets.SlidingTab;

public final class TabViews {

    /** Views for icons */
    public final ImageView iconView, indicatorView;
    /** View for text label */
    public final TextView labelView;

    /** Tab index */
    public int position;
    /**
     * Set by callers; nothing in this class assigns it.
     */
    public boolean selected;

    public TabViews(SlidingTab parent, int position,
        int tabIconId, int tabActiveId, int labelId, int iconId) {

        this.position = position;
        
        Context context = parent.getContext();
        this.iconView = new ImageView(context);
        // This background also sets the tab size: layoutTabs, getIconWidth and getIconHeight all
        // read its intrinsic dimensions.
        this.iconView.setBackgroundResource(iconId);
        this.iconView.setImageResource(tabIconId);
        this.iconView.setScaleType(ImageView.ScaleType.CENTER);
        this.iconView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        
        this.labelView = new TextView(context);
        this.labelView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.FILL_PARENT));
        this.labelView.setBackgroundResource(labelId);
        // The label starts with the normal appearance and no text until setLabel is called.
        this.labelView.setTextAppearance(context, R.style.TextAppearance_SlidingTabNormal);

        this.indicatorView = new ImageView(context);
        this.indicatorView.setImageResource(tabActiveId);
        this.indicatorView.setScaleType(ImageView.ScaleType.CENTER);
        this.indicatorView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every method in this class that touches the indicator's visibility sets it to INVISIBLE.
        this.indicatorView.setVisibility(View.INVISIBLE);

        // Adds the views to parent, indicator first; layoutTabs later positions them in parent
        // coordinates.
        parent.addView(this.indicatorView);
        parent.addView(this.iconView);
        parent.addView(this.labelView);
    }

    /**
     * Same assignments as the constructor: tabIconId is the icon image and iconId its background,
     * so changing iconId also changes the sizes layoutTabs computes.
     */
    public final void setResources(int tabIconId, int tabActiveId, int labelId, int iconId) {
        this.iconView.setImageResource(tabIconId);
        this.iconView.setBackgroundResource(iconId);
        this.labelView.setBackgroundResource(labelId);
        this.indicatorView.setImageResource(tabActiveId);
    }

    public final void setLabel(int labelResource) {
        this.labelView.setText(labelResource);        
    }

    public final void hide() {
        // A selected tab keeps its views visible.
        if (this.selected) {
            return;
        }
        this.labelView.setVisibility(View.INVISIBLE);
        this.iconView.setVisibility(View.INVISIBLE);
        this.indicatorView.setVisibility(View.INVISIBLE);
    }

    public final void show() {
        if (this.selected) {
            return;
        }
        // Clears any pressed state and restores the normal text appearance before the views
        // reappear.
        setState2(0);
        this.labelView.setVisibility(View.VISIBLE);
        this.labelView.setTextAppearance(this.labelView.getContext(), R.style.TextAppearance_SlidingTabNormal);
        this.iconView.setVisibility(View.VISIBLE);

        this.indicatorView.setVisibility(View.INVISIBLE);
    }

    /** Highlight tab icon based on whether it's currently 'pressed' (1) or selected (2). */
    public final void setState2(int state) {
        if (this.selected) {
            return;
        }

        // Any value other than 1 clears the pressed state; only 2 pushes state_active onto
        // stateful backgrounds and gives the label the active appearance, and every other value, 0
        // and 1 included, applies the normal appearance.
        this.labelView.setPressed(state == 1);
        this.iconView.setPressed(state == 1);

        if (state == 2) {        	
    		final int activeStateSet[] = { android.R.attr.state_active };
    		if(this.labelView.getBackground().isStateful())
    			this.labelView.getBackground().setState(activeStateSet);
    		if(this.iconView.getBackground().isStateful())
    			this.iconView.getBackground().setState(activeStateSet);
    		
            this.labelView.setTextAppearance(this.labelView.getContext(), R.style.TextAppearance_SlidingTabActive);
        } else {
            this.labelView.setTextAppearance(this.labelView.getContext(), R.style.TextAppearance_SlidingTabNormal);
        }
    }

	/**
	 * Only r - l and b - t are used, as width and height, and children are placed from 0, so l and
	 * t are not offsets. When s is 0 the icon sits at the left edge and the right-aligned label
	 * spans -width to 0; otherwise the icon sits at the right edge and the label spans width to 2
	 * * width. Example: width 100, height 60, 40x40 icon background and 20x10 indicator give
	 * iconLeft (int)66.66667 - 20 + 20 = 66, labelRight 33 - 20 = 13, icon rows 10 to 50 and
	 * indicator rows 25 to 35.
	 */
	public final void layoutTabs(int l, int t, int r, int b, int s) {
		Drawable tabDrawable = this.iconView.getBackground();
        final int tabWidth = tabDrawable.getIntrinsicWidth();
        final int tabHeight = tabDrawable.getIntrinsicHeight();

        final int indicatorWidth = this.indicatorView.getDrawable().getIntrinsicWidth();
        final int indicatorHeight = this.indicatorView.getDrawable().getIntrinsicHeight();

        final int width = r - l;
        final int height = b - t;

        // Used as the indicator's left edge when s is 0, while labelRight is used as its left edge
        // otherwise.
        final int iconLeft = (int) (width*0.6666667f) - indicatorWidth + tabWidth / 2;
	    final int labelRight = (int) (width*0.3333333f) - tabWidth / 2;

        final int indicatorTop = (height - indicatorHeight) / 2;
        final int indicatorBottom = indicatorTop + indicatorHeight;
	    final int iconTop = (height - tabHeight) / 2;
	    final int iconBottom = (tabHeight + height) / 2;

	    if (s == 0) {
            this.iconView.layout(0, iconTop, tabWidth, iconBottom);
            this.labelView.layout(0 - width, iconTop, 0, iconBottom);
            this.labelView.setGravity(Gravity.RIGHT);
            this.indicatorView.layout(iconLeft, indicatorTop, iconLeft + indicatorWidth, indicatorBottom);
	    } else {
            this.iconView.layout(width - tabWidth, iconTop, width, iconBottom);
            this.labelView.layout(width, iconTop, width + width, iconBottom);
            this.indicatorView.layout(labelRight, indicatorTop, labelRight + indicatorWidth, indicatorBottom);
            this.labelView.setGravity(Gravity.TOP);
	    }
	}

    /**
     * Same measure as tabWidth in layoutTabs, so a size taken from here matches the laid-out icon.
     */
    public final int getIconWidth() {
        return this.iconView.getBackground().getIntrinsicWidth();
    }

    public final int getIconHeight() {
        return this.iconView.getBackground().getIntrinsicHeight();
    }
}

package com.elderix.intandroid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.ImageView;

import unnamed.BadgeDrawable;
import unnamed.TabType;

/**
 * One tab of the tablet tab strip: its icon, with a badge for the tabs that count unread items.
 */
public class TabletTab extends ImageView {

    private final TabType type;
    private final BadgeDrawable badge;

    /**
     * withBadge wraps the icon in a BadgeDrawable, which getBadge then returns; otherwise
     * getBadge is null.
     */
    public TabletTab(Context context, TabType type, int iconRes, boolean withBadge) {
        super(context);
        this.type = type;
        badge = withBadge ? new BadgeDrawable(context.getResources(), iconRes) : null;
        if (badge != null) {
            setImageDrawable(badge);
        } else {
            setImageResource(iconRes);
        }
        setScaleType(ImageView.ScaleType.CENTER);
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        // The list marks the selected tab as activated; the theme's indicator shows it.
        final TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.activatedBackgroundIndicator});
        setBackground(a.getDrawable(0));
        a.recycle();
    }

    public final TabType getType() {
        return type;
    }

    public final BadgeDrawable getBadge() {
        return badge;
    }
}

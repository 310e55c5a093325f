/*
 * A frame layout holder that keeps FrameLayout's own measuring; only subclasses or same-package
 * code can construct it.
 */
package com.elderix.intandroid.ad;

import android.widget.FrameLayout;

public class AdHolderView extends FrameLayout
{
    protected AdHolderView()
    {
        super(null);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

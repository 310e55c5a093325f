package com.elderix.intandroid.ui.contactlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.PinnedHeaderAdapter;

/**
 * ListView that draws the current section's header pinned over its top; the next section pushes
 * it up and fades it out. The adapter must be a PinnedHeaderAdapter for a header to show.
 */
public class PinnedHeaderListView extends ListView {

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter headerAdapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setHeaderView(View view) {
        headerView = view;
        // The header covers the top edge, so the edge fade would show through it.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        headerAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            updateHeader(getFirstVisiblePosition());
        }
    }

    /**
     * Places and fills the header for the given first visible row, as the adapter's header type
     * for that row says: 0 none, 1 pinned at the top, 2 pushed up by the row's bottom.
     */
    public final void updateHeader(int position) {
        if (headerView == null || headerAdapter == null) {
            return;
        }
        switch (headerAdapter.getHeaderViewType(position)) {
            case 0:
                headerVisible = false;
                break;
            case 1:
                headerAdapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case 2:
                final View firstView = getChildAt(0);
                final int bottom = firstView != null ? firstView.getBottom() : headerHeight;
                int y = 0;
                int alpha = MAX_ALPHA;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                }
                headerAdapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}

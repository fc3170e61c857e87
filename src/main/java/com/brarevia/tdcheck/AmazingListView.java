/*
 * Draws a pinned header over the top of the list. The header is measured and placed at the list's
 * top-left corner on every layout pass. It is refilled by the adapter for the first visible
 * position on each layout and each scroll, and it is painted after the rows so it covers them. The
 * list is its own scroll listener, so setting another listener stops the header from following
 * scrolling. The adapter must be an AmazingAdapter whenever a header is set and rows exist, or the
 * cast in configureHeaderView fails.
 */
package com.brarevia.tdcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that keeps a pinned header on top, filled by its AmazingAdapter for the first visible
 * position.
 */
public class AmazingListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Set through setPinnedHeaderView and never added as a child here; null means no pinned
     * header.
     */
    private View mHeaderView;
    /**
     * Recomputed by configureHeaderView and read by dispatchDraw, so an empty or missing adapter
     * hides the header.
     */
    private boolean mHeaderViewVisible;

    public AmazingListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The new layout pass runs onMeasure and onLayout again, which measure, place and fill the
        // new header.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null)
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Placed at the list's own origin at its measured size, so it overlays the top rows.
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    void configureHeaderView(int position) {
        mHeaderViewVisible = mHeaderView != null && getAdapter() != null && getAdapter().getCount() > 0;
        if (mHeaderViewVisible)
            ((AmazingAdapter) getAdapter()).configurePinnedHeader(mHeaderView, position, 255);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw so the header paints over the rows.
        if (mHeaderViewVisible)
            drawChild(canvas, mHeaderView, getDrawingTime());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}

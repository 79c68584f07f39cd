/*
 * Widens a GridLayoutManager's span count to fit the RecyclerView's width when ScreenUtils reports
 * that adaptive columns apply. On attach, computeColumnCount starts from the current span count.
 * If the view has no width yet, it registers a SpanCountLayoutListener that repeats the
 * computation once after layout. setSpanCount keeps columnCount in step, and the view is held only
 * through a weak reference that is cleared on detach.
 */
package com.ZalbeRel.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last value passed to setSpanCount and serves as the base count whenever columns
     * are recomputed.
     */
    protected int columnCount;

    /**
     * Empty at first and again after detach; while it is empty, computeColumnCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged when no view is attached, when the view has no width yet, or
     * when adaptive columns are off; otherwise the result is never below spanCount.
     */
    protected final int computeColumnCount(int spanCount) {
        int result = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet: recompute once the layout is known
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int screenWidth = ScreenUtils.getScreenWidth(context);
                    // The preferred width is the screen width split into spanCount columns, and
                    // counts from spanCount to spanCount + 8 are tried. For example, spanCount 2,
                    // a 1080 screen and a 1600 view give a preferred width of 540: 2 columns give
                    // 800 (gap 260), 3 give 533 (gap 7), and 4 give 400 (gap 140, larger than 7).
                    // The loop stops and 3 is returned.
                    int preferredColumnWidth = screenWidth / spanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int previousDiff = bestDiff;
                    int bestColumnCount = spanCount;
                    // Pick the column count whose column width is closest to the preferred one
                    for (int columnCountOffset = 0; columnCountOffset < 9; ++columnCountOffset) {
                        int columnCount = spanCount + columnCountOffset;
                        int expectedColumnWidth = recyclerViewWidth / columnCount;
                        int diff = Math.abs(expectedColumnWidth - preferredColumnWidth);
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestColumnCount = columnCount;
                        } else if (diff > previousDiff) {
                            break;
                        }
                        previousDiff = diff;
                    }
                    result = bestColumnCount;
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes as soon as the view is known; the result goes back through setSpanCount,
        // which also stores it in columnCount.
        setSpanCount(computeColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView atView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(atView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per registration;
                // computeColumnCount may register a new one if the width is still 0.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The layout manager is read from the view at layout time rather than assumed to be
            // this instance.
            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            int recomputedColumnCount = computeColumnCount(columnCount);
            gridLayoutManager.setSpanCount(recomputedColumnCount);
        }
    }
}

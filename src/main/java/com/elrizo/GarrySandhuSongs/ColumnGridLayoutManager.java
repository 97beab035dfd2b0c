/*
 * Grid layout manager that, when ScreenUtils.isTablet reports true, adds columns so that each
 * cell's width comes close to the screen width divided by the first span count. That first count
 * is kept in spanCount as the base for every recalculation. On attach it measures the
 * RecyclerView, which it holds only by weak reference. If the view has no width yet, a one-shot
 * SpanCountUpdater waits for the next global layout and recalculates then. Other devices keep the
 * base count.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Holds the attached view without keeping it alive; it is reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from the base up to base + 8 and stops at the first rise in the difference.
     * Example: table 1600, screen 1200, base 3 gives a target of 400; 3 columns give 533 (off by
     * 133), 4 give 400 (off by 0), and 5 give 320 (off by 80), which is a rise, so the result is
     * 4. Counts below the base are never tried.
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // With width 0, the loop would measure a table with no width, so the count is deferred
        // until layout and the base count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            // Pick the span count whose cell width comes closest to the desired column width.
            int tableWidth = recyclerView.getWidth();
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context)
                    / initialSpanCount;
            int bestSpanCount = initialSpanCount;
            int bestCellWidthDifference = Integer.MAX_VALUE;
            int previousCellWidthDifference = Integer.MAX_VALUE;
            for (int spanCount = initialSpanCount;
                    spanCount < initialSpanCount + 9; ++spanCount) {
                int predictedCellWidth = tableWidth / spanCount;
                int cellWidthDifference =
                        Math.abs(predictedCellWidth - desiredColumnWidth);
                if (cellWidthDifference < bestCellWidthDifference) {
                    bestCellWidthDifference = cellWidthDifference;
                    bestSpanCount = spanCount;
                } else {
                    // Equal differences do not stop the search; only a strictly larger one does.
                    if (cellWidthDifference > previousCellWidthDifference) {
                        break;
                    }
                }

                previousCellWidthDifference = cellWidthDifference;
            }

            return bestSpanCount;
        } else {
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Recomputes from the stored base rather than from the current count.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first count, the constructor's, is kept: every recalculation starts from it,
        // so a reattached grid does not drift from its initial column width.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The view is captured at registration, so the listener removes itself from that same
         * view's observer.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older devices use the earlier
            // method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            // Applies the result to whatever grid manager the view has now, starting from this
            // manager's base count.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

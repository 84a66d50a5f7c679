package com.brirenex.lagutherain;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that calculates the number of columns on the base of the required
 * column width and the width of the attached view.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A reference to the {@code RecyclerView} that the layout manager is attached to. This is
     * necessary to keep track of the size on which the view is currently displayed.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);

    /**
     * The span count last set on this layout manager.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count for the attached view, falling back to the given count.
     */
    protected final int computeSpanCount(int spanCount) {
        // With no attached view, for example after onDetachedFromWindow, the given count is
        // returned unchanged.
        final RecyclerView parent =
            recyclerViewRef.get();
        if (parent == null) {
            return spanCount;
        }
        // A width of zero means the view has not been laid out yet. The listener recomputes the
        // count once the view has a width.
        if (parent.getWidth() == 0) {
            final ViewTreeObserver observer = parent.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(parent));
            return spanCount;
        }
        final Context context = parent.getContext();
        if (ThemeUtils.useFixedColumnWidth(context)) {
            int parentWidth = parent.getWidth();
            // Worked example: a grid width of 600 with a span count of 2 requires 300 px columns.
            // At a parent width of 1080, the counts 2, 3, 4 and 5 give column widths 540, 360, 270
            // and 216, with mismatches 240, 60, 30 and 84. The loop stops at 5 and returns 4.
            int requiredColumnWidth =
                ThemeUtils.getGridWidth(context) / spanCount;
            int columnWidth;
            // The result is never below the given count, because the search only adds columns.
            int bestColumnCount = spanCount;
            int bestColumnWidthMismatch = Integer.MAX_VALUE;
            int columnWidthMismatch;
            int previousColumnWidthMismatch = Integer.MAX_VALUE;
            // Try up to nine column counts and keep the one whose width is closest to the required one
            for (int i = 0; i < 9; i++) {
                columnWidth = parentWidth / (spanCount + i);
                columnWidthMismatch = Math.abs(columnWidth - requiredColumnWidth);
                if (columnWidthMismatch < bestColumnWidthMismatch) {
                    bestColumnCount = spanCount + i;
                    bestColumnWidthMismatch = columnWidthMismatch;
                } else if (columnWidthMismatch > previousColumnWidthMismatch) {
                    break;
                }
                previousColumnWidthMismatch = columnWidthMismatch;
            }
            return bestColumnCount;
        }
        parent.getWidth();
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView parent) {
        super.onAttachedToWindow(parent);
        recyclerViewRef = new WeakReference<RecyclerView>(parent);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView parent, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(parent, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Keeps the field in step with every change made by callers, because onAttachedToWindow and the listener
     * recompute from it.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Updates the number of columns according to the available width once the view is laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once per registration. Otherwise
            // it would recompute on every later layout pass.
            final View view = recyclerView;
            final int sdk = Build.VERSION.SDK_INT;
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN on, so older releases need
            // the deprecated method.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                @SuppressWarnings("deprecation")
                final ViewTreeObserver observer = view.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(SpanCountUpdater.this);
            } else if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final ViewTreeObserver obs = view.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(SpanCountUpdater.this);
            } else {
                final ViewTreeObserver obs = view.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(SpanCountUpdater.this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                computeSpanCount(spanCount)
            );
        }
    }
}

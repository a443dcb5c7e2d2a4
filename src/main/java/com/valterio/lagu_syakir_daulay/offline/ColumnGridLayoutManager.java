package com.valterio.lagu_syakir_daulay.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that picks its number of columns from the width of the
 * RecyclerView it is attached to. The span count it is given is the minimum.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // The minimum number of columns.
    protected int spanCount;
    // The RecyclerView this class is attached to.
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Same as {@link GridLayoutManager#setSpanCount(int)}; the minimum given to the constructor
     * stays.
     *
     * @param spanCount The number of spans, which translates to the number of columns
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    /**
     * Remembers the RecyclerView and adjusts the span count to its width.
     *
     * @param recyclerView The RecyclerView this LayoutManager is bound to
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // The span is recalculated here because the width of the RecyclerView only becomes known
        // once it is attached.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Calculate the number of spans for a given minimum.
     *
     * @param minimumSpanCount The minimum number of spans, ie. columns
     */
    final protected int calculateSpanCount(int minimumSpanCount) {
        int spanCount = minimumSpanCount;
        final RecyclerView recyclerView = recyclerRef.get();
        if(recyclerView != null) {
            // While the width is not known yet, wait for the layout and recalculate then.
            int columnWidth = recyclerView.getWidth();
            // The width is 0 before the first layout. Each call in that state adds another
            // listener.
            if(columnWidth == 0) {
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if(ScreenMetrics.useAdaptiveColumns(context)) {
                    // Try up to nine column counts from the minimum on and take the one whose
                    // column width comes closest to the ideal width.
                    int width = recyclerView.getWidth();
                    int idealCellSize = ScreenMetrics.getReferenceWidth(context);
                    int idealNumberOfCells = spanCount;
                    // Example: reference width 1200 and minimum 2 give an ideal column of 600. For
                    // a width of 1800 the diffs are 300 (2 columns), 0 (3) and 150 (4), so 3 is
                    // returned.
                    int idealWidth = idealCellSize / idealNumberOfCells;
                    int bestNumberOfCells = spanCount;
                    int idealDiff = Integer.MAX_VALUE;
                    int previousNormalizedDiff = Integer.MAX_VALUE;
                    final int numberOfLevels = 9;
                    for(int i = 0; i < numberOfLevels; ++i) {
                        int normalizedDiff = Math.abs(width / (spanCount + i) - idealWidth);
                        if(normalizedDiff < idealDiff) {
                            bestNumberOfCells = spanCount + i;
                            idealDiff = normalizedDiff;
                        } else if(normalizedDiff > previousNormalizedDiff) {
                            return bestNumberOfCells;
                        }
                        previousNormalizedDiff = normalizedDiff;
                    }
                    return bestNumberOfCells;
                } else {
                    columnWidth = recyclerView.getWidth();
                }

            }
        }
        return spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16 on. The listener is removed
            // first, so the relayout triggered by setSpanCount does not call it again.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            lm.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}

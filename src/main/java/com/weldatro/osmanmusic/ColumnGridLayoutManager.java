/*
 * Picks how many grid columns a RecyclerView shows from the view's current width. The count passed
 * to setSpanCount is stored in spanCount as a minimum. The adjusted count is applied through the
 * superclass, so that stored minimum is not overwritten. On attach, the view is held weakly and
 * the count is computed. If the view has no width yet, a one-shot layout listener recomputes the
 * count after the next layout pass.
 */
package com.weldatro.osmanmusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach, so computeSpanCount falls back to the minimum, and this manager holds no
     * strong reference to a detached view.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            //this can be called before recyclerview rendering, we need to wait for it
            //to complete. So add an on global layout listener to get the recyclerview
            //width after rendering.

            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return minSpanCount;
        }
        else {
            Context context = recyclerView.getContext();
            if (AppSettings.isAutoColumnsEnabled(context)) {
                int width = recyclerView.getWidth();
                // minSpanCount must be positive, since it divides the reference width to give the
                // target column width.
                int idealSize = AppSettings.getGridReferenceWidth(context) / minSpanCount;
                int bestSpanCount = minSpanCount;
                int minSizeDifference = Integer.MAX_VALUE;
                int lastSizeDifference = Integer.MAX_VALUE;
                // Try up to nine span counts, starting at the minimum.
                for (int spanCount = minSpanCount; spanCount < minSpanCount + 9; spanCount++) {
                    // Column width shrinks as the count grows, so the difference first falls and
                    // then rises. For example, width 2000, reference 1000 and minimum 2 give a
                    // target of 500 and differences 500, 166, 0 and 100. The loop returns 4 when
                    // it sees 100.
                    int sizeDifference = Math.abs((width / spanCount) - idealSize);
                    if (sizeDifference < minSizeDifference) {
                        minSizeDifference = sizeDifference;
                        bestSpanCount = spanCount;
                    }
                    // We've passed the optimal span count, so stop now.
                    else if (sizeDifference > lastSizeDifference) {
                        return bestSpanCount;
                    }
                    lastSizeDifference = sizeDifference;
                }
                return bestSpanCount;
            }
            else {
                return minSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        int adjustedSpanCount = computeSpanCount(spanCount);
        // Goes through super so the spanCount field keeps the requested minimum rather than the
        // adjusted value.
        super.setSpanCount(adjustedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView recyclerView,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the caller's count as the base that every later recomputation starts from.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so it runs once per registration; before Jelly
                // Bean only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }
}

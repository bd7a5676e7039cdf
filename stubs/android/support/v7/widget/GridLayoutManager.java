/*
 * Stand-in for the support library's GridLayoutManager, which Maven Central does not serve:
 * it keeps the span count it is given.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Lays a RecyclerView's items out in a grid of spans.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    /**
     * @param context context
     * @param spanCount number of columns
     */
    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /** @param spanCount number of columns */
    public void setSpanCount(int spanCount) {
        // Accepts counts below one; the library throws.
        this.spanCount = spanCount;
    }

    /** @return number of columns */
    public int getSpanCount() {
        return spanCount;
    }
}

/*
 * Stand-in for the support library's RecyclerView, which Maven Central does not serve: a View
 * that holds a LayoutManager and tells it when the view is attached to and detached from its
 * window. It shows no items.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * A view laid out by a {@link LayoutManager}.
 */
public class RecyclerView extends View {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    /** @param context context */
    public RecyclerView(Context context) {
        super(context);
    }

    /** @return the layout manager, or null */
    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Sets the layout manager, telling it at once when this view is already attached.
     *
     * @param layout layout manager
     */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null && isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    /**
     * Lays out a RecyclerView.
     */
    public abstract static class LayoutManager {
        /** @param view the view now attached to a window */
        public void onAttachedToWindow(RecyclerView view) {
        }

        /**
         * @param view the view now detached from its window
         * @param recycler its recycler
         */
        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    /**
     * Keeps item views for reuse.
     */
    public final class Recycler {
    }
}

/*
 * A grid layout manager that adds columns in landscape so cells stay close to the width they have
 * in portrait. The spanCount field keeps the base count given to setSpanCount, and computed counts
 * go straight to the superclass so they never replace that base. The count is recomputed on
 * attach. If the view has no width yet, a one-shot global-layout listener recomputes it after
 * layout.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. Attach sets it
     * and detach clears it.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Removes itself before recomputing, so it runs once. Below Jelly Bean only the older removal
     * method exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    /**
     * Returns the base count when the view is detached, not yet laid out, or in portrait.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = attachedView.get();
        if ( view == null ) {
            return defaultSpanCount;
        }

        // Not laid out yet: recompute once the width is known
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return defaultSpanCount;
        }
        Context context = view.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int viewWidth = view.getWidth();
            int cellWidth = DisplayUtils.getPortraitWidth(context) / defaultSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int bestCount = defaultSpanCount;
            int columnCount = 0;

            // Pick the column count whose cell width is closest to the reference cell width
            while (columnCount < 9) {
                int actualCount = defaultSpanCount + columnCount;
                final int diff = Math.abs((viewWidth / actualCount) - cellWidth);
                if (diff < bestDiff) {
                    bestCount = actualCount;
                    bestDiff = diff;
                } else if ( diff > lastDiff ) {
                    break;
                }
                lastDiff = diff;
                columnCount++;
            }

            return bestCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedView = new WeakReference<>(view);
        // Goes through super.setSpanCount so the computed count does not overwrite the base in
        // spanCount.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside is the base; computed counts go to super.setSpanCount alone.
        this.spanCount = spanCount;
    }
}

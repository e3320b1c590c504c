/*
 * Grid layout manager that chooses its column count from the RecyclerView's measured width once
 * the view is attached, on large screens only. The target column width is the screen width divided
 * by the current span count, and computeSpanCount tries that count and up to eight more to find
 * the closest match. The view is held weakly and cleared on detach. If the view has no width yet,
 * a one-shot global layout listener repeats the computation after the first layout pass.
 */
package net.ixlerel.dev423122.app651274;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive; null when not
     * attached.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount; since the chosen count is stored back through
     * setSpanCount, the next computation starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        attachedView = new WeakReference<RecyclerView>(view);

        // On small screens, or while the width is still 0, this keeps the stored count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        attachedView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tries the given span count and up to eight more and returns the one whose
     * column width comes closest to the preferred column width. Waits for the
     * first layout when the view has no width yet.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = attachedView.get();
        if (recyclerView == null)
            return spanCount;

        int width = recyclerView.getWidth();
        if (width == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int bestSpanCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            // The span count must be positive here, or this division fails. For example, a screen
            // width of 1200 with spanCount 3 gives a target of 400.
            final int desiredWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            // Column width only shrinks as the count grows, so the difference falls and then
            // rises, and the loop stops at the first rise. Example: width 1600 with target 400: 3
            // columns give 533 (difference 133), 4 give 400 (0), 5 give 320 (80 > 0), so 4 is
            // returned.
            for (int i = 0; i < 9; i++) {
                int actualSpanCount = spanCount + i;
                int actualWidth = width / actualSpanCount;
                int difference = Math.abs(actualWidth - desiredWidth);
                if (difference < bestDifference) {
                    bestSpanCount = actualSpanCount;
                    bestDifference = difference;
                } else if (difference > lastDifference) {
                    return bestSpanCount;
                }
                lastDifference = difference;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    /**
     * Registered only when the view had no width; it recomputes with the outer spanCount once
     * layout has happened.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        private RecyclerView recyclerView;

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
		@Override 
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean, so older releases use the
            // deprecated name; removing first makes the listener run once.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else { 
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // Assumes the view still uses a GridLayoutManager; if the width is still 0,
            // computeSpanCount registers a new listener.
            GridLayoutManager layout = (GridLayoutManager)recyclerView.getLayoutManager();
            layout.setSpanCount(computeSpanCount(spanCount));
        } 
    }
}

package com.midero.novel.commonViews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pull-to-refresh around one content child, plus load-more when the first RecyclerView inside
 * it is scrolled down to its end. Every finish/stop method ends both refreshing and loading.
 */
public class RefreshLoadLayout extends SwipeRefreshLayout {

    public interface RefreshLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Empty listener, for callers that override only one of the two callbacks. */
    public static class SimpleRefreshLoadListener implements RefreshLoadListener {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
        }
    }

    private RefreshLoadListener refreshLoadListener;
    private RecyclerView scrollTarget;
    /**
     * Set when onLoadMore is requested and cleared only by finishRefreshLoad. Without that call,
     * no further load-more is ever asked for.
     */
    private boolean loading;

    private final RecyclerView.OnScrollListener loadMoreScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolled down and reached the end: ask for the next page once until finished.
            if (dy > 0 && !loading && !isRefreshing() && refreshLoadListener != null
                    && !recyclerView.canScrollVertically(1)) {
                loading = true;
                refreshLoadListener.onLoadMore();
            }
        }
    };

    public RefreshLoadLayout(Context context) {
        this(context, null);
    }

    public RefreshLoadLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no listener the spinner still starts, and only finishRefreshLoad stops it.
                if (refreshLoadListener != null) {
                    refreshLoadListener.onRefresh();
                }
            }
        });
    }

    public void setRefreshLoadListener(RefreshLoadListener listener) {
        refreshLoadListener = listener;
        // Also searched here, because the listener may be set before the view is attached.
        ensureScrollTarget();
    }

    /** Ends the refresh spinner and the load-more state. */
    public void finishRefreshLoad() {
        setRefreshing(false);
        loading = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // By attach time the inflated children exist, so a list declared in XML is found.
        ensureScrollTarget();
    }

    // The content child may wrap the list, so pull-down is allowed only when the list is at its top.
    @Override
    public boolean canChildScrollUp() {
        ensureScrollTarget();
        // With no list found, the default check on the direct child is used.
        return scrollTarget != null ? scrollTarget.canScrollVertically(-1) : super.canChildScrollUp();
    }

    private void ensureScrollTarget() {
        // The target is found once, so the scroll listener is added only once. A list swapped in
        // later is not picked up.
        if (scrollTarget == null) {
            scrollTarget = findRecyclerView(this);
            if (scrollTarget != null) {
                scrollTarget.addOnScrollListener(loadMoreScrollListener);
            }
        }
    }

    /** First vertical (or not yet managed) RecyclerView in the tree, depth first. */
    @Nullable
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            // Skip horizontal lists (e.g. a header strip); their items are not searched.
            RecyclerView.LayoutManager lm = ((RecyclerView) view).getLayoutManager();
            // A list with no layout manager yet cannot be checked, so it is accepted.
            return lm == null || lm.canScrollVertically() ? (RecyclerView) view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

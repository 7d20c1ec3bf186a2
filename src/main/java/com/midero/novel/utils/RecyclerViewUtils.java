package com.midero.novel.utils;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;

/**
 * Common set-up of the chapter catalogs (the detail page's drawer, the reader's catalog dialog):
 * rows of fixed size with a divider, replaced without change animations when a catalog reloads.
 */
public class RecyclerViewUtils {

    public static void configure(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        // Fixed size: adapter changes do not re-measure the list itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        // Each call adds another divider, so configure a list only once.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    }
}

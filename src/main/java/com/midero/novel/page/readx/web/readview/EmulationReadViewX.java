package com.midero.novel.page.readx.web.readview;

import android.content.Context;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.page.readx.web.WebReadView;

import java.util.List;

/**
 * ReadXActivity's read view for every read mode but 1 (paper); it turns pages as the paper view
 * does.
 */
public class EmulationReadViewX extends PaperReadViewX {

    public EmulationReadViewX(Context context, int width, int height,
                              int bookId, List<BookCatalogs.BookCatalog> catalogs, PageListener callback,
                              WebReadView webReadView) {
        super(context, width, height, bookId, catalogs, callback, webReadView);
    }
}

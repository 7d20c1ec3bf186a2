package com.midero.novel.page.read.view.readview;

import android.content.Context;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;

import java.util.List;

/**
 * Vertical page flip: the page leaves upwards under the finger and the previous one comes back
 * down from the top.
 */
public class VerticalPaperReadView extends PaperReadView {

    public VerticalPaperReadView(Context context, int bookId, List<BookCatalogs.BookCatalog> catalogList, PageListener pageListener) {
        super(context, bookId, catalogList, pageListener);
    }

    @Override
    protected boolean vertical() {
        return true;
    }
}

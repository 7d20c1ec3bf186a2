package com.midero.novel.page.read.view.readview;

import android.content.Context;
import android.graphics.Canvas;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;

import java.util.List;

/**
 * No animation: a swipe or a tap at the side shows the next or previous page at once.
 */
public class OriginReadView extends PaperReadView {

    public OriginReadView(Context context, int bookId, List<BookCatalogs.BookCatalog> catalogList, PageListener pageListener) {
        super(context, bookId, catalogList, pageListener);
    }

    @Override
    protected boolean shouldAnimate() {
        return false;
    }

    @Override
    public void onPageChanged() {
        direction = 0;
        turned = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(currentBitmap, 0, 0, null);
    }
}

package com.midero.novel.page.read.view.readview;

import android.content.Context;
import android.graphics.Canvas;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;

import java.util.List;

/**
 * Vertical scroll: the pages run on as one column that follows the finger up and down.
 */
public class FlowReadView extends VerticalPaperReadView {

    public FlowReadView(Context context, int bookId, List<BookCatalogs.BookCatalog> catalogList, PageListener pageListener) {
        super(context, bookId, catalogList, pageListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (direction == 0 || !turned) {
            canvas.drawBitmap(currentBitmap, 0, 0, null);
            return;
        }
        // The upper page and the one below it move together
        float top = direction > 0 ? offset : offset - screenHeight;
        canvas.drawBitmap(direction > 0 ? nextBitmap : currentBitmap, 0, top, null);
        canvas.drawBitmap(direction > 0 ? currentBitmap : nextBitmap, 0, top + screenHeight, null);
    }
}

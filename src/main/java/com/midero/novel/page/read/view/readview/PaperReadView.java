package com.midero.novel.page.read.view.readview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.utils.ScreenUtils;

import java.util.List;

/**
 * Paper slide: the page leaves to the left under the finger and the previous one comes back in
 * from the left. A drag past a few pixels turns the page at once; the slide then follows the
 * finger and finishes when it lifts.
 */
public class PaperReadView extends BaseReadView {
    protected float startX;
    protected float startY;
    protected float touchX;
    protected float touchY;
    // A drag past this distance turns the page
    protected final int slop = ScreenUtils.dpToPx(10);
    protected boolean decided = false;
    protected boolean touching = false;
    // 1 next, -1 back, 0 no turn to show
    protected int direction = 0;
    // The turn asked for has happened, so the bitmaps hold both pages
    protected boolean turned = false;
    // How far the moving page has gone along the axis
    protected float offset = 0;

    private GradientDrawable shadow;

    public PaperReadView(Context context, int bookId, List<BookCatalogs.BookCatalog> catalogList, PageListener pageListener) {
        super(context, bookId, catalogList, pageListener);
        shadow = new GradientDrawable(vertical() ? GradientDrawable.Orientation.TOP_BOTTOM
                : GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x66000000, 0x00000000});
    }

    protected boolean vertical() {
        return false;
    }

    /** The page's length along the axis of the slide. */
    protected int length() {
        return vertical() ? screenHeight : screenWidth;
    }

    @Override
    protected boolean shouldAnimate() {
        return true;
    }

    @Override
    protected void prepareRender() {
        scroller.forceFinished(true);
        direction = 0;
        turned = false;
        offset = 0;
    }

    @Override
    protected boolean handleTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        float moved = vertical() ? touchY - startY : touchX - startX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onPageTouch();
                prepareRender();
                startX = touchX;
                startY = touchY;
                decided = false;
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!decided && Math.abs(moved) > slop) {
                    decided = true;
                    turn(moved < 0 ? 1 : -1);
                }
                if (decided) {
                    offset = direction > 0 ? Math.min(moved, 0) : Math.max(moved, 0);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (decided) {
                    if (turned) {
                        startAnimation();
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int tap = tapDirection(touchX, touchY);
                    if (tap != 0) {
                        turn(tap);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    protected void turn(int direction) {
        this.direction = direction;
        turned = false;
        offset = 0;
        if (direction > 0) {
            nextPage();
        } else {
            prevPage();
        }
    }

    @Override
    public void onPageChanged() {
        // A turn from outside (keys) has no direction here and shows without animation
        turned = true;
        if (!touching && direction != 0) {
            startAnimation();
        }
    }

    /** Finishes the slide from where the finger left it. */
    protected void startAnimation() {
        int end = direction > 0 ? -length() : length();
        scroller.startScroll((int) offset, 0, (int) (end - offset), 0, 400);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            if (scroller.isFinished()) {
                direction = 0;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (direction == 0 || !turned) {
            canvas.drawBitmap(currentBitmap, 0, 0, null);
            return;
        }
        // Forward the old page slides off over the new one; back the new one slides in over it
        Bitmap over = direction > 0 ? nextBitmap : currentBitmap;
        float position = direction > 0 ? offset : offset - length();
        canvas.drawBitmap(direction > 0 ? currentBitmap : nextBitmap, 0, 0, null);
        int edge = (int) (position + length());
        int shadowSize = ScreenUtils.dpToPx(8);
        if (vertical()) {
            canvas.drawBitmap(over, 0, position, null);
            shadow.setBounds(0, edge, screenWidth, edge + shadowSize);
        } else {
            canvas.drawBitmap(over, position, 0, null);
            shadow.setBounds(edge, 0, edge + shadowSize, screenHeight);
        }
        shadow.draw(canvas);
    }
}

/*
 * Draws a horizontal slide page turn: the current page bitmap shifts sideways by offsetX while the
 * neighbouring page fills the strip it uncovers, with a narrow shadow on the seam. handleTouch
 * picks a direction from a drag of over 30 pixels, or on a tap from the outer thirds of the
 * screen. It then fetches the matching bitmap from pageBuilder and, on release, starts the
 * scroller and calls turnPage. computeScroll feeds scroller positions back into offsetX. onDraw
 * paints from the shared foldPath and offsets, and every draw and scroll step picks its side by
 * comparing touchX with dragPoint.x.
 */
package com.midero.novel.page.readx.web.readview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.page.readx.web.WebReadView;

import java.util.List;

import kotlin.Unit;

public class PaperReadViewX extends BaseReadViewX {

    /**
     * Finger position at ACTION_DOWN; the 30-pixel direction threshold is measured from startX.
     */
    protected float startX;
    protected float startY;
    //拖拽点
    protected PointF dragPoint = new PointF();
    //触摸点
    protected float touchX;
    /**
     * With touchX, the anchor where the direction was decided; offsets are dragPoint minus this
     * anchor.
     */
    protected float touchY;
    //偏移量
    protected float offsetX = 0;
    protected float offsetY = 0;
    //是否已确定翻页方向
    protected boolean flipDecided = false;
    //-1左向右, 1右向左, 0没有
    protected int flipDirection = 0;

    //折叠的多边形
    private Path foldPath;

    //左阴影
    GradientDrawable leftShadow;
    //右阴影
    GradientDrawable rightShadow;

    public PaperReadViewX(Context context, int width, int height,
                          int bookId, List<BookCatalogs.BookCatalog> catalogs, PageListener callback,
                          WebReadView webReadView) {
        super(context, width, height, bookId, catalogs, callback,webReadView);

        // With touchX still 0, a drag point to its right selects the rightward branch with offsetX
        // 0, so the first frame shows the whole current page.
        dragPoint.x = 0.01f;
        dragPoint.y = 0.01f;

        foldPath = new Path();

        //左黑阴影
        int[] shadowColors = new int[]{0xAA666666, 0x666666};
        // Both gradients fade from a semi-transparent gray to a fully transparent color;
        // leftShadow is used when the page slides right, rightShadow when it slides left.
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                shadowColors);
        leftShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        //右阴影
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                shadowColors);
        rightShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    protected void setDragPoint(float x, float y) {
        this.dragPoint.x = x;
        this.dragPoint.y = y;

    }


    @Override
    protected boolean handleTouch(MotionEvent event) {
        // While reading aloud, every touch is consumed. Only ACTION_DOWN goes to the listener, so no
        // page turn starts.
        if (this.isSpeaking()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                //点击空闲位置关闭
                callback.onSpeakingClick();
            }
            return true;
        }
        //开启了夜间模式,关闭所有操作
        if (nightMode) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                callback.onPageTouch();
            }
            return true;
        }
        this.setDragPoint(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Zeroing offsets here means an animation stopped below leaves the full current
                // page rather than a half-slid one.
                this.ensureLayout();
                startX = touchX = event.getX();
                startY = touchY = event.getY();
                offsetX = 0;
                offsetY = 0;
                flipDecided = false;

                pageBitmap = pageBuilder.getCurrentBitmap();
                nextBitmap = pageBuilder.getNextPageBitmap();
                //清除动画
                if (!scroller.isFinished()) {
                    // After abortAnimation, computeScrollOffset returns false, so computeScroll no
                    // longer overwrites the zeroed offsetX.
                    scroller.abortAnimation();
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //方向已确定
                if (flipDecided) {
                    // After hitting a book boundary (direction 0) the offsets stay 0, so the page
                    // does not move.
                    if (flipDirection != 0) {
                        offsetX = dragPoint.x - touchX;
                        offsetY = dragPoint.y - touchY;
                    }
                    postInvalidate();
                } else {
                    //第一次判断是左右滑动
                    if (event.getX() < startX - 30) {
                        // For example, with startX 500 a move to x 469 decides "next", while 471
                        // does not.
                        flipDecided = true;
                        if (pageBuilder.hasNextPage()) {
                            nextBitmap = pageBuilder.getNextPageBitmap();
                            // Re-anchoring at the crossing point makes the slide start from there
                            // instead of jumping by 30 pixels.
                            touchX = event.getX();
                            touchY = event.getY();
                            flipDirection = 1;
                        } else {
                            nextBitmap = pageBuilder.getCurrentBitmap();
                            flipDirection = 0;
                            callback.onPageTurnFailed(pageBuilder.getBoundaryInfo(true));
                        }
                    } else if (event.getX() > startX + 30) {
                        flipDecided = true;
                        if (pageBuilder.hasPrevPage()) {
                            nextBitmap = pageBuilder.getPrevPageBitmap();
                            touchX = event.getX();
                            touchY = event.getY();
                            flipDirection = -1;
                        } else {
                            nextBitmap = pageBuilder.getCurrentBitmap();
                            flipDirection = 0;
                            callback.onPageTurnFailed(pageBuilder.getBoundaryInfo(false));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like a release, so an interrupted gesture still completes or
            // resets.
            case MotionEvent.ACTION_UP:
                //第一次检查方向
                if (!flipDecided) {
                    // With no decided direction this was a tap, judged by touchX, which still
                    // holds the ACTION_DOWN x. With width 1080, x below 356.4 turns back, x above
                    // 723.6 turns forward, and anything between opens the center menu.
                    if (touchX < (0.33 * screenWidth)) {
                        if (pageBuilder.hasPrevPage()) {
                            nextBitmap = pageBuilder.getPrevPageBitmap();
                            touchX = event.getX();
                            touchY = event.getY();
                            // A one-pixel offset with dragPoint to the right of touchX selects the
                            // rightward branch, so the scroll runs from 1 to screenWidth.
                            offsetX = 1;
                            offsetY = 0;
                            this.setDragPoint(touchX + offsetX, touchY + offsetY);
                            flipDirection = -1;
                        } else {
                            nextBitmap = pageBuilder.getCurrentBitmap();
                            flipDirection = 0;
                            callback.onPageTurnFailed(pageBuilder.getBoundaryInfo(false));
                        }
                    } else if (touchX > 0.67 * screenWidth) {
                        if (pageBuilder.hasNextPage()) {
                            nextBitmap = pageBuilder.getNextPageBitmap();
                            touchX = event.getX();
                            touchY = event.getY();
                            // The mirror case: with width 1080 the scroller runs from 1079 to 0,
                            // which computeScroll maps to offsetX -1 through -1080.
                            offsetX = -1;
                            offsetY = 0;
                            this.setDragPoint(touchX + offsetX, touchY + offsetY);
                            flipDirection = 1;
                        } else {
                            nextBitmap = pageBuilder.getCurrentBitmap();
                            flipDirection = 0;
                            callback.onPageTurnFailed(pageBuilder.getBoundaryInfo(true));
                        }
                    } else {
                        //显示中间菜单
                        callback.onCenterClick();
                        flipDirection = 0;
                    }
                    flipDecided = true;
                }
                if (flipDirection == 0) {
                    // No turn, so the offsets are cleared and the current page is drawn whole
                    // again.
                    this.ensureLayout();
                } else if (flipDirection > 0) {
                    callback.onPageTouch();
                    // The animation starts from the current offsetX; for example, a drag to -300
                    // on width 1080 scrolls from 780 to 0. turnPage's callback does nothing, and
                    // the slide keeps the bitmaps already held.
                    this.startAutoScroll();
                    pageBuilder.turnPage(true, page -> Unit.INSTANCE);
                } else if (flipDirection < 0) {
                    callback.onPageTouch();
                    this.startAutoScroll();
                    pageBuilder.turnPage(false, page -> Unit.INSTANCE);
                }
                postInvalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * drawBackPage rebuilds foldPath, and drawFrontPage clips with it, so this order is required;
     * the shadow goes last so it lies on top of the seam.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //绘制后面
        this.drawBackPage(canvas);
        //绘制前面
        this.drawFrontPage(canvas);
        //绘制阴影
        this.drawShadow(canvas);
    }


    //绘制后面
    protected void drawBackPage(Canvas canvas) {
        foldPath.reset();
        canvas.save();
        // touchX > dragPoint.x means the finger moved left, so offsetX is negative. The uncovered
        // strip runs from screenWidth + offsetX to the edge, for example 780 to 1080 for offsetX
        // -300.
        if (touchX > dragPoint.x) {
            //左边
            foldPath.moveTo(screenWidth + offsetX, 0);
            foldPath.lineTo(screenWidth + offsetX, screenHeight);
            foldPath.lineTo(screenWidth, screenHeight);
            foldPath.lineTo(screenWidth, 0);
            foldPath.lineTo(screenWidth + offsetX, 0);
            foldPath.close();

            // DIFFERENCE with the strip between screenWidth + offsetX and screenWidth keeps the
            // region outside that strip, as XOR did (which throws from API 28). drawFrontPage
            // reuses the same foldPath with the opposite clip, so the two pages never overlap.
            canvas.clipPath(foldPath, Region.Op.DIFFERENCE);
            canvas.drawBitmap(pageBitmap, offsetX, 0, null);
        } else {
            //右边
            foldPath.moveTo(offsetX, 0);
            foldPath.lineTo(offsetX, screenHeight);
            foldPath.lineTo(screenWidth, screenHeight);
            foldPath.lineTo(screenWidth, 0);
            foldPath.lineTo(offsetX, 0);
            foldPath.close();

            // The current page shifted right by offsetX is kept only inside the rectangle it now
            // covers.
            canvas.clipPath(foldPath);
            canvas.drawBitmap(pageBitmap, offsetX, 0, null);
        }
        try {
            // An exception from restore is ignored so the later draw steps still run.
            canvas.restore();
        } catch (Exception e) {
        }
    }

    protected void drawShadow(Canvas canvas) {
        canvas.save();
        GradientDrawable shadow;
        if (touchX > dragPoint.x) {
            //左边
            shadow = rightShadow;
            // A 10-pixel band centred on the seam, over the edge of the page uncovered on the
            // right.
            shadow.setBounds((int) (screenWidth + offsetX - 5), 0, (int) (screenWidth + offsetX + 5), screenHeight);
        } else {
            shadow = leftShadow;
            shadow.setBounds((int) (offsetX - 5), 0, (int) (offsetX + 5), screenHeight);
        }
        shadow.draw(canvas);
        try {
            canvas.restore();
        } catch (Exception e) {
        }
    }

    //绘制前面
    protected void drawFrontPage(Canvas canvas) {
        canvas.save();
        if (touchX > dragPoint.x) {
            //左边
            canvas.clipPath(foldPath);
            canvas.drawBitmap(nextBitmap, 0, 0, null);
        } else {
            //右边
            canvas.clipPath(foldPath, Region.Op.DIFFERENCE);
            canvas.drawBitmap(nextBitmap, 0, 0, null);
        }
        try {
            canvas.restore();
        } catch (Exception e) {
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // On the left branch x counts down to 0, so offsetX reaches -screenWidth; on the right
        // branch offsetX equals x and ends at screenWidth.
        if (scroller.computeScrollOffset()) {
            float x = scroller.getCurrX();
            if (touchX > dragPoint.x) {
                offsetX = -(screenWidth - x);
            } else {
                offsetX = x;
            }
            postInvalidate();
        }
    }

    // 自动完成翻页
    protected void startAutoScroll() {
        if (dragPoint.x < touchX) {
            // The scrolled value is the seam x, screenWidth + offsetX, animated to 0 over 700 ms.
            int distance = (int) -(screenWidth + offsetX);
            scroller.startScroll((int) (screenWidth + offsetX), 0, distance, 0, 700);
        } else {
            // Moves the seam from offsetX to screenWidth, for example 1 to 1080 after a tap in the
            // left third.
            int distance = (int) (screenWidth - offsetX);
            scroller.startScroll((int) offsetX, 0, distance, 0, 700);
        }
    }

    @Override
    protected void ensureLayout() {
        // touchX 0 and dragPoint 0.1 select the rightward branch with offsetX 0, which clips the
        // current page to the whole screen and leaves the front page nothing.
        touchX = 0;
        touchY = 0;
        startX = 0;
        startY = 0;
        this.setDragPoint(0.1f, 0.1f);
        offsetX = 0;
        offsetY = 0;
    }

    @Override
    public void onDataChanged() {
        // Starts an automatic forward turn. touchX at 80% width with dragPoint one pixel right
        // gives offsetX 1 and the rightward branch, so on width 1080 the scroll runs 1 to 1080,
        // sliding the current page right over nextBitmap.
        touchX = 0.8f * screenWidth;
        touchY = 0.8f * screenHeight;
        this.setDragPoint(touchX + 1, touchY + 1);
        offsetX = dragPoint.x - touchX;
        offsetY = dragPoint.y - touchY;
        pageBitmap = pageBuilder.getCurrentBitmap();
        if (pageBuilder.hasNextPage()) {
            nextBitmap = pageBuilder.getNextPageBitmap();
            // 自动完成翻页
            this.startAutoScroll();
            postInvalidate();
            pageBuilder.turnPage(true, page -> Unit.INSTANCE);
        } else {
            // At the last page nothing animates; only the listener hears of the boundary.
            nextBitmap = pageBuilder.getCurrentBitmap();
            callback.onPageTurnFailed(pageBuilder.getBoundaryInfo(true));
        }
    }

    @Override
    protected boolean isSlideMode() {
        return true;
    }

}

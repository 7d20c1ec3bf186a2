/*
 * Abstract reading view that owns a PageBuilder, keeps that builder's current and next page
 * bitmaps, and leaves drawing, touch handling and page-change reactions to subclasses. Each layout
 * change (open chapter, background, font size, line spacing, colours, refresh) follows the same
 * steps: call prepareRender, clear pageReady, ask the builder to load, repaginate or rebuild, then
 * in the completion callback re-read both bitmaps and request a redraw. Page turns report non-zero
 * result codes to the listener. Reading aloud goes through the builder, and an optional
 * minute-based stop timer runs as a broadcast receiver that is removed on finish, cancel or
 * detach.
 */
package com.midero.novel.page.read.view.readview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.cache.ThemeUtils;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.page.read.view.render.PageBuilder;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.utils.ScreenUtils;
import com.midero.novel.utils.LogUtils;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class BaseReadView extends View {
    protected PageBuilder pageBuilder = null;
    /**
     * Cleared when a load or repagination starts and set again in its callback. While it is false,
     * the setters store their value but skip repaginating.
     */
    public boolean pageReady = false;
    /**
     * Copied from ReadSettings by refreshNightMode, which openChapter calls before each load.
     */
    public boolean nightMode = false;
    /**
     * Both bitmaps are re-read from the builder after every load, turn and repagination, so
     * subclasses draw the latest pages.
     */
    protected Bitmap currentBitmap;
    protected Bitmap nextBitmap;
    protected PageListener listener;
    /**
     * Read once at construction; tapDirection uses the width to split taps into thirds.
     */
    protected int screenWidth = ScreenUtils.getScreenWidth();
    protected int screenHeight = ScreenUtils.getScreenHeight();
    Scroller scroller;

    public BaseReadView(Context context, int bookId, List<BookCatalogs.BookCatalog> catalogList, PageListener pageListener) {
        super(context);
        this.listener = pageListener;
        pageBuilder = new PageBuilder(bookId, catalogList, pageListener);
        // shouldAnimate runs from this superclass constructor before any subclass field
        // initialisers, so an implementation must not depend on subclass instance fields.
        pageBuilder.setAnimationEnabled(shouldAnimate());
        currentBitmap = pageBuilder.getCurrentBitmap();
        nextBitmap = pageBuilder.getNextBitmap();
        scroller = new Scroller(getContext());
    }

    protected abstract boolean shouldAnimate();

    /**
     * Called before each load, repagination and rebuild started through refresh, but not by page
     * turns or refreshBitmaps.
     */
    protected abstract void prepareRender();

    /**
     * Only pos[0] is used, as the position passed to loadChapter, so pos needs at least one
     * element. An exception while starting the load is logged and dropped, which leaves pageReady
     * false.
     */
    public synchronized BaseReadView openChapter(final int chapterIndex, final int[] pos) {
        try {
            refreshNightMode();
            listener.onLoadStart();
            pageReady = false;
            prepareRender();
            pageBuilder.loadChapter(chapterIndex, pos[0], new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean ret) {
                    listener.onLoadFinished();
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    // postInvalidate is used because it may be called from a thread other than the
                    // UI thread.
                    postInvalidate();
                    pageReady = true;
                    return null;
                }
            }, false, false);
        } catch (Exception e) {
            LogUtils.d(e.toString());
        }
        return this;
    }

    public void refreshNightMode() {
        nightMode = ReadSettings.getInstance().isNightMode();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    protected abstract boolean handleTouchEvent(MotionEvent event);

    /**
     * Called after a page turn succeeded, with the bitmaps already updated.
     */
    public abstract void onPageChanged();

    /**
     * A tap at x, y: a VIP page's buttons, else while reading aloud the speaking dialog, else the
     * left third turns back (-1), the right third on (1) and the middle opens the menu (0), or
     * with the full-screen menu button shown goes to the listener as a menu-area click.
     */
    protected int tapDirection(float x, float y) {
        if (pageBuilder.onClick(x, y)) {
            return 0;
        }
        if (!pageBuilder.isFinished()) {
            listener.onSpeakingClick();
            return 0;
        }
        // With a width of 1080, x below 360 returns -1, x above 720 returns 1, and x from 360 to
        // 720 falls through to the menu handling.
        if (x < screenWidth / 3f) {
            return -1;
        }
        if (x > screenWidth * 2 / 3f) {
            return 1;
        }
        if (ReadSettings.getInstance().isFullScreenMenu()) {
            listener.onMenuAreaClick();
        } else {
            listener.onCenterClick();
        }
        return 0;
    }

    /**
     * A menu-area click while the menu is hidden turns to the next page.
     */
    public void handleMenuAreaClick() {
        nextPage();
    }

    public void prevPage() {
        // A result of 0 means the turn succeeded; any other value is a code passed to
        // onPageTurnFailed, and the bitmaps stay as they were.
        pageBuilder.turnPage(false, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer ret) {
                if (ret == 0) {
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    onPageChanged();
                    postInvalidate();
                } else {
                    listener.onPageTurnFailed(ret);
                }
                return null;
            }
        });
    }

    public void nextPage() {
        pageBuilder.turnPage(true, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer ret) {
                if (ret == 0) {
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    onPageChanged();
                    postInvalidate();
                } else {
                    listener.onPageTurnFailed(ret);
                }
                return null;
            }
        });
    }

    /**
     * If ThemeUtils returns null, nothing changes after prepareRender. With no page ready, the
     * background is only stored in the builder.
     */
    public synchronized BaseReadView loadImage(int id) {
        prepareRender();
        Bitmap bitmap = ThemeUtils.createThemeBitmap(id, true);
        if (bitmap != null) {
            pageBuilder.setBackgroundBitmap(bitmap);
            if (pageReady) {
                pageReady = false;
                pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean ret) {
                        pageReady = true;
                        currentBitmap = pageBuilder.getCurrentBitmap();
                        nextBitmap = pageBuilder.getNextBitmap();
                        postInvalidate();
                        return null;
                    }
                });
            }
        }
        return this;
    }

    /**
     * The size is saved in ReadSettings before repaginating. A call made while a load runs saves
     * the size but does not repaginate.
     */
    public synchronized void setFontSize(int fontSize) {
        prepareRender();
        ReadSettings.getInstance().setFontSize(fontSize);
        if (pageReady) {
            pageReady = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean ret) {
                    pageReady = true;
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public synchronized void setLineSpace(float lineSpace) {
        AppPrefs.setLineSpaceRatio(lineSpace);
        prepareRender();
        if (pageReady) {
            pageReady = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean ret) {
                    pageReady = true;
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public synchronized void setTextColor(int textColor, int titleColor) {
        prepareRender();
        pageBuilder.setColors(textColor, titleColor);
        if (pageReady) {
            pageReady = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean ret) {
                    pageReady = true;
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    /**
     * Rebuilds pages through rebuildPages instead of repaginate, and only when a page is ready.
     */
    public synchronized void refresh() {
        prepareRender();
        if (pageReady) {
            pageReady = false;
            pageBuilder.rebuildPages(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    pageReady = true;
                    currentBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public boolean isFinished() {
        return pageBuilder.isFinished();
    }

    /**
     * Unlike refresh, this method neither checks nor changes pageReady and skips prepareRender, so
     * it runs even while a load is in progress.
     */
    public synchronized void refreshBitmaps() {
        pageBuilder.rebuildPages(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                currentBitmap = pageBuilder.getCurrentBitmap();
                nextBitmap = pageBuilder.getNextBitmap();
                postInvalidate();
                return null;
            }
        });
    }

    /**
     * Reads the page aloud and turns to the next page each time a page has been read.
     */
    public void startSpeaking() {
        // The builder calls this callback each time a page has been read, and each call turns one
        // page forward.
        pageBuilder.startSpeaking(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                nextPage();
                return null;
            }
        });
    }

    public void pauseSpeaking() {
        pageBuilder.pause();
    }

    public void resumeSpeaking() {
        pageBuilder.resume();
    }

    public void stopSpeaking() {
        pageBuilder.stop();
        refreshBitmaps();
    }

    /**
     * Re-reads the bitmaps without rebuilding pages and removes the timer; the timer receiver
     * calls this when its count reaches zero.
     */
    public void onSpeakFinished() {
        pageBuilder.stop();
        currentBitmap = pageBuilder.getCurrentBitmap();
        nextBitmap = pageBuilder.getNextBitmap();
        postInvalidate();

        unregisterSpeakReceiver();
    }

    public void cancelSpeakTimer() {
        pageBuilder.stop();

        unregisterSpeakReceiver();
    }

    /**
     * Any existing timer is removed first, so at most one stays registered. Zero or less just
     * removes it without stopping speech.
     */
    public void setSpeakTimer(int leftSpeakTime) {
        unregisterSpeakReceiver();
        if (leftSpeakTime > 0) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            speakReceiver = new SpeakReceiver(leftSpeakTime);
            getContext().registerReceiver(speakReceiver, filter);
        }
    }

    // Counts down once per TIME_TICK broadcast (every minute) and stops speaking at zero.
    class SpeakReceiver extends BroadcastReceiver {
        /**
         * Read by getLeftSpeakingTime; decremented on each tick.
         */
        public int remainingMinutes;

        SpeakReceiver(int lastTime) {
            remainingMinutes = lastTime;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // Starting from 2, the first tick leaves 1 and the second leaves 0, which stops
                // speech. The first tick comes at the next minute boundary, so the real time can
                // be up to a minute shorter.
                remainingMinutes--;
                if (remainingMinutes <= 0) {
                    // onSpeakFinished unregisters again, but that second call does nothing because
                    // the field is already null.
                    unregisterSpeakReceiver();
                    onSpeakFinished();
                }
            }
        }
    }

    private SpeakReceiver speakReceiver;

    /**
     * Errors from unregistering are ignored, and the field is cleared, so repeated calls are
     * harmless.
     */
    void unregisterSpeakReceiver() {
        if (speakReceiver != null) {
            try {
                getContext().unregisterReceiver(speakReceiver);
            } catch (Exception e) {
            }
            speakReceiver = null;
        }
    }

    public int getLeftSpeakingTime() {
        // Returns -1 when no timer is set.
        return speakReceiver == null ? -1 : speakReceiver.remainingMinutes;
    }

    public void setBattery(int power) {
        pageBuilder.setBattery(power);
    }

    public void setPosition(int[] pos) {
        // pos[0] is the chapter, and openChapter reads only element 0 of the new array, so pos[1]
        // is the position that reaches loadChapter.
        openChapter(pos[0], new int[]{pos[1], pos[2]});
    }

    public int[] getReadPos() {
        return pageBuilder.getReadPos();
    }

    public String getHeadLine() {
        String ret = pageBuilder.getHeadLine();
        // A null headline becomes an empty string, so callers need no null check.
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The builder is released and the speak timer ended when the view leaves the window, so
        // the view should not be reused after that.
        unregisterSpeakReceiver();
        if (pageBuilder != null) {
            pageBuilder.release();
        }
    }
}

/*
 * Hosts the reader's page view: it drives a PageBuilder and redraws from the current and next page
 * bitmaps that the builder hands back after each load, page turn or repagination. A ready flag is
 * false while a load or repagination is pending, and the setters repaginate only when it is true.
 * Read-aloud control is passed to the builder. A minute-tick broadcast receiver counts down an
 * optional timer and stops reading when it reaches zero.
 */
package com.midero.novel.page.readx.web.readview;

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
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.page.read.view.render.PageBuilder;
import com.midero.novel.page.readx.web.WebReadView;
import com.midero.novel.utils.LogUtils;
import com.midero.novel.utils.ScreenUtils;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Base for the reader's page views: owns a PageBuilder and mirrors its current and next page
 * bitmaps. Subclasses supply touch handling, slide mode and layout.
 */
public abstract class BaseReadViewX extends View {
    protected PageListener callback;

    /**
     * Created once in the constructor and released when the view leaves its window; every bitmap
     * refresh reads from it.
     */
    protected PageBuilder pageBuilder = null;

    /**
     * True only after a load or repaginate callback has finished; a setter called while it is
     * false saves its setting but starts no new repagination.
     */
    public boolean ready = false;

    protected Bitmap pageBitmap;

    protected Bitmap nextBitmap;

    public boolean nightMode = false;

    /**
     * The screen-size defaults are replaced by the width and height passed to the constructor.
     */
    protected int screenWidth = ScreenUtils.getScreenWidth();

    protected int screenHeight = ScreenUtils.getScreenHeight();

    Scroller scroller;

    public BaseReadViewX(Context context, int width, int height, int bookId, List<BookCatalogs.BookCatalog> bookCatalogs,
                         PageListener callback, WebReadView webReadView) {
        super(context);
        this.callback = callback;
        this.screenWidth = width;
        this.screenHeight = height;

        pageBuilder = new PageBuilder(bookId, bookCatalogs, callback);

        // The subclass's isSlideMode runs while this constructor is still running, so its answer
        // must not depend on state that the subclass constructor sets.
        pageBuilder.setAnimationEnabled(isSlideMode());
        pageBitmap = pageBuilder.getCurrentBitmap();
        nextBitmap = pageBuilder.getNextBitmap();
        scroller = new Scroller(getContext());
    }

    /**
     * Returns this for chaining; any exception is logged and leaves ready false until a later load
     * succeeds.
     */
    public synchronized BaseReadViewX loadPage(int chapterIndex) {
        try {
            updateNightMode();
            callback.onLoadStart();
            ready = false;
            // The layout is settled before loadChapter so that the builder paginates against the
            // current view size.
            ensureLayout();

            pageBuilder.loadChapter(chapterIndex, 0, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean loaded) {
                    // Runs whatever the loaded flag is, so a failed load still ends the loading
                    // state and marks the view ready.
                    callback.onLoadFinished();
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    ready = true;
                    return null;
                }
            }, false, false);

        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return this;
    }

    public void updateNightMode() {
        nightMode = ReadSettings.getInstance().isNightMode();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    protected abstract boolean handleTouch(MotionEvent event);

    public void nextPage() {
        // The callback value 0 counts as success and refreshes both bitmaps; any other value is
        // passed unchanged to onPageTurnFailed with no redraw.
        pageBuilder.turnPage(true, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer page) {

                if (page == 0) {
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                } else {
                    callback.onPageTurnFailed(page);
                }
                return null;
            }
        });
    }

    public void prevPage() {
        pageBuilder.turnPage(false, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer page) {

                if (page == 0) {
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                } else {
                    callback.onPageTurnFailed(page);
                }
                return null;
            }
        });
    }

    public synchronized BaseReadViewX setBackground(int backgroundId) {
        ensureLayout();
        Bitmap bgBitmap = ThemeUtils.createThemeBitmap(backgroundId, true);
        // If no theme bitmap is created, nothing changes and no repagination starts.
        if (bgBitmap != null) {
            pageBuilder.setBackgroundBitmap(bgBitmap);

            if (ready) {
                ready = false;
                pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean result) {
                        ready = true;
                        pageBitmap = pageBuilder.getCurrentBitmap();
                        nextBitmap = pageBuilder.getNextBitmap();
                        postInvalidate();
                        return null;
                    }
                });
            }
        }
        return this;
    }

    public synchronized void setFontSize(int fontSize) {
        ensureLayout();

        // The size is saved in ReadSettings before repaginate, so the builder can pick it up when
        // it lays out again.
        ReadSettings.getInstance().setFontSize(fontSize);

        if (ready) {
            ready = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean result) {
                    ready = true;
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public synchronized void setLineSpace(float lineSpace) {
        // The ratio is saved even when the view is not ready, so it takes effect at the next load.
        AppPrefs.setLineSpaceRatio(lineSpace);
        ensureLayout();
        if (ready) {
            ready = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean result) {
                    ready = true;
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public synchronized void setTextColor(int textColor, int titleColor) {
        ensureLayout();
        pageBuilder.setColors(textColor, titleColor);
        if (ready) {
            ready = false;
            pageBuilder.repaginate(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean result) {
                    ready = true;
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    public synchronized void refreshLayout() {
        ensureLayout();
        if (ready) {
            ready = false;
            // This uses rebuildPages rather than repaginate and is gated on ready, like the style
            // setters.
            pageBuilder.rebuildPages(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    ready = true;
                    pageBitmap = pageBuilder.getCurrentBitmap();
                    nextBitmap = pageBuilder.getNextBitmap();
                    postInvalidate();
                    return null;
                }
            });
        }
    }

    protected abstract boolean isSlideMode();

    protected abstract void ensureLayout();

    public abstract void onDataChanged();

    public boolean isSpeaking() {
        // Reading counts as in progress whenever the builder reports that it is not finished.
        return !pageBuilder.isFinished();
    }

    /**
     * Unlike refreshLayout, this neither checks nor changes ready, so it can run during a pending
     * load.
     */
    public synchronized void refreshCurrentPage() {
        pageBuilder.rebuildPages(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                pageBitmap = pageBuilder.getCurrentBitmap();
                nextBitmap = pageBuilder.getNextBitmap();
                postInvalidate();
                return null;
            }
        });
    }

    public void pauseReading() {
        pageBuilder.pause();
    }

    public void resumeReading() {
        pageBuilder.resume();
    }

    public void stopSpeaking() {
        pageBuilder.stop();
        // Stopping is followed by a rebuild so that the page is drawn again after reading ends.
        refreshCurrentPage();
    }

    public void onSpeakFinished() {
        // Called when the speak timer runs out: reading stops, the page bitmaps are shown, and
        // the timer is cleared.
        pageBuilder.stop();
        pageBitmap = pageBuilder.getCurrentBitmap();
        nextBitmap = pageBuilder.getNextBitmap();
        postInvalidate();
        stopSpeakTimer();
    }

    /**
     * Stops reading and cancels the timer without redrawing, unlike stopSpeaking and
     * onSpeakFinished.
     */
    public void resetReading() {
        pageBuilder.stop();
        stopSpeakTimer();
    }

    public void setSpeakTimer(int minutes) {
        // Any earlier timer is cancelled first, so only one receiver is registered at a time;
        // minutes of zero or less just cancel.
        stopSpeakTimer();
        if (minutes > 0) {
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK is sent at each minute change, so a 30-minute timer ends after 30
            // ticks, and the first tick may come less than a minute after registration.
            filter.addAction(Intent.ACTION_TIME_TICK);
            speakTimer = new SpeakTimer(minutes);
            getContext().registerReceiver(speakTimer, filter);
        }
    }

    void stopSpeakTimer() {
        if (speakTimer != null) {
            // An unregister failure is swallowed, and the field is cleared either way so that
            // later calls see no timer.
            try {
                getContext().unregisterReceiver(speakTimer);
            } catch (Exception ignored) {
            }
            speakTimer = null;
        }
    }

    public int getLeftSpeakingTime() {
        // Returns -1 when no timer is set; otherwise returns the whole minutes left, which fall by
        // one per tick.
        return speakTimer == null ? -1 : speakTimer.remainingMinutes;
    }

    private SpeakTimer speakTimer;

    // Counts down once per system minute tick and stops reading when it reaches zero.
    class SpeakTimer extends BroadcastReceiver {
        public int remainingMinutes;

        SpeakTimer(int minutes) {
            remainingMinutes = minutes;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // Counting starts from the given minutes: from 2, the first tick leaves 1, and the
                // second reaches 0 and ends reading.
                remainingMinutes--;
                if (remainingMinutes <= 0) {
                    // The timer is unregistered before onSpeakFinished, which calls stopSpeakTimer
                    // again; at that point the field is already null, so the second call does
                    // nothing.
                    stopSpeakTimer();
                    onSpeakFinished();
                }
            }
        }
    }

    public void setBattery(int battery) {
        pageBuilder.setBattery(battery);
    }

    public void setPosition(int[] readPos) {
        // Only the first element, the chapter index, is used, and loadPage always passes 0 as the
        // second argument to loadChapter.
        loadPage(readPos[0]);
    }

    public int[] getReadPos() {
        return pageBuilder.getReadPos();
    }

    public String getHeadLine() {
        String headLine = pageBuilder.getHeadLine();
        // A null headline from the builder becomes an empty string, so callers never get null.
        return headLine == null ? "" : headLine;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The speak timer ends with the view, so no later tick turns pages on the released loader.
        stopSpeakTimer();
        // Guarded by a null check before release.
        if (pageBuilder != null) {
            pageBuilder.release();
        }
    }
}

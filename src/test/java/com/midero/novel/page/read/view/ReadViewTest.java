/*
 * Drives the read views under Robolectric at a phone size, with the stub server serving book 1.
 * Each test opens a chapter through open, which waits for pageReady, and then steps through pages
 * with turn. turn waits until the read position moves or the listener records a new event. The
 * listener is the only writer of the shared events list: it records chapters entered as positive
 * numbers and page-turn failures as negated error codes. getReadPos is read as chapter, start
 * offset and end offset of the page on screen.
 */
package com.midero.novel.page.read.view;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.page.read.view.readview.*;
import com.midero.novel.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The read views at a phone's size, fed book 1's chapters by the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadViewTest {
    /**
     * turn compares this list's size before and after each turn, because a failed turn leaves the
     * read position where it was.
     */
    private final List<Integer> events = new ArrayList<>(); // chapters entered, minus error codes
    private List<BookCatalogs.BookCatalog> catalog;

    @Before
    public void setUp() {
        // The stub server is obtained before any API call, and await blocks until book 1's catalog
        // comes back, so every test builds its views with the full chapter list.
        StubServerHolder.get();
        catalog = await(NovelApi.getInstance().getCatalog(1)).rows;
        // The font size is set in pixels, converted from 24dp at the configured xhdpi screen, so
        // the page counts in these tests depend on it.
        ReadSettings.getInstance().setFontSize(ScreenUtils.dpToPx(24));
    }

    private BaseReadView open(BaseReadView view, int chapter) throws Exception {
        // The {0, 0} start position opens the chapter at its beginning, which the tests rely on
        // when they expect a first start offset of 0.
        view.openChapter(chapter, new int[]{0, 0});
        idleUntil(() -> view.pageReady);
        return view;
    }

    private void turn(BaseReadView view, boolean next) throws Exception {
        int[] before = view.getReadPos();
        int failures = events.size();
        if (next) view.nextPage(); else view.prevPage();
        // A failed turn moves nothing but adds a negated error code, so the size check is what
        // ends the wait in that case; a successful turn ends it by changing the position.
        idleUntil(() -> !Arrays.equals(before, view.getReadPos()) || events.size() > failures);
    }

    private int pageCount(BaseReadView view) throws Exception {
        open(view, 1);
        int pages = 1;
        // pages starts at 1 for the opening page and grows by one for each turn that stays in
        // chapter 1. For a three-page chapter, the turns reach pages 2 and 3 (pages = 3), and the
        // next turn enters chapter 2, ending the loop with 3.
        for (turn(view, true); view.getReadPos()[0] == 1; turn(view, true)) pages++;
        return pages;
    }

    @Test
    public void pagesHoldTheWholeChapterInOrderFromItsStart() throws Exception {
        String text = NovelApi.getInstance().getChapterSync(1, 1, 0).rows.content;
        BaseReadView view = open(new PaperReadView(RuntimeEnvironment.getApplication(), 1, catalog, listener), 1);
        int end = 0;
        while (view.getReadPos()[0] == 1) {
            int[] pos = view.getReadPos();
            // Each page must begin exactly where the previous page ended, starting from offset 0,
            // so no text is skipped or shown twice.
            assertEquals(end, pos[1]);
            // The chapter text is stripped of ideographic spaces and trimmed before comparing, so
            // the page's head line must be the first words of the remaining text.
            assertTrue(view.getHeadLine(), text.substring(pos[1]).replace("\u3000", "").trim().startsWith(view.getHeadLine()));
            end = pos[2];
            turn(view, true);
        }
        assertTrue(end > 0);
        // The last page's end offset equals the text length, which proves the pages reach the end
        // of the chapter.
        assertEquals(text.length(), end);
    }

    @Test
    public void aLargerFontGivesMorePages() throws Exception {
        BaseReadView view = new OriginReadView(RuntimeEnvironment.getApplication(), 1, catalog, listener);
        int pages = pageCount(view);
        // The same view is reused: after the larger font re-lays out the page, pageCount reopens
        // chapter 1 and counts again.
        view.setFontSize(ScreenUtils.dpToPx(36));
        idleUntil(() -> view.pageReady);
        assertTrue(pageCount(view) > pages);
    }

    @Test
    public void turningPastTheLastPageOpensTheNextChapterAndBack() throws Exception {
        BaseReadView view = open(new PaperReadView(RuntimeEnvironment.getApplication(), 1, catalog, listener), 1);
        turn(view, false);
        // Error code 2 is reported, as -2, when turning back from the first page of chapter 1.
        assertEquals(Arrays.asList(-2), events); // nothing before the first page
        while (view.getReadPos()[0] == 1) turn(view, true);
        // The first page of the next chapter starts at offset 0.
        assertEquals(0, view.getReadPos()[1]);
        turn(view, false);
        assertEquals(1, view.getReadPos()[0]);
        // Turning back lands on chapter 1's last page, whose end offset is the full text length.
        assertEquals(NovelApi.getInstance().getChapterSync(1, 1, 0).rows.content.length(), view.getReadPos()[2]);
        // The events show the failure, entering chapter 2 and returning to chapter 1, in that
        // order.
        assertEquals(Arrays.asList(-2, 2, 1), events);
        open(view, 5);
        while (events.size() == 3) turn(view, true);
        assertEquals(-3, (int) events.get(3)); // nothing after the last chapter
    }

    @Test
    public void aSwipeInEachViewTurnsAPage() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (BaseReadView view : new BaseReadView[]{new PaperReadView(context, 1, catalog, listener),
                new EmulationReadView(context, 1, catalog, listener), new FlowReadView(context, 1, catalog, listener),
                new VerticalPaperReadView(context, 1, catalog, listener), new OriginReadView(context, 1, catalog, listener)}) {
            open(view, 1);
            boolean vertical = view instanceof VerticalPaperReadView;
            float w = ScreenUtils.getScreenWidth(), h = ScreenUtils.getScreenHeight();
            for (int i = 0; i <= 4; i++) {
                // f takes the values 0.8, 0.65, 0.5, 0.35 and 0.2, so the finger slides from 80%
                // to 20% of the width, or of the height for the vertical view, which is a forward
                // swipe.
                float f = 0.8f - 0.15f * i;
                // The first of the five events presses down, the last lifts, and the three in
                // between move, each 20 ms after the one before.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, vertical ? w / 2 : w * f, vertical ? h * f : h / 2, 0));
            }
            assertEquals(view.getClass().getSimpleName(), 1, view.getReadPos()[0]);
            // Still in chapter 1 with a start offset above 0 means the swipe moved one or more
            // pages forward without leaving the chapter.
            assertTrue(view.getClass().getSimpleName(), view.getReadPos()[1] > 0);
        }
    }

    /**
     * Only the chapter-change and turn-failure callbacks record anything, and both write to
     * events.
     */
    private final PageListener listener = new PageListener() {
        @Override public void onLoadStart() {}
        @Override public void onLoadFinished() {}
        @Override public void onCenterClick() {}
        @Override public void onPageTouch() {}
        @Override public void onChapterChange(int position) { events.add(position); }
        @Override public void onMenuAreaClick() {}
        @Override public void onSpeakingClick() {}
        @Override public void onPageTurnFailed(int errorCode) { events.add(-errorCode); }
        @Override public void onBuyChapter() {}
        @Override public void onBatchBuy() {}
        @Override public void onToggleAutoBuy() {}
        @Override public void onDownloadClick() {}
    };
}

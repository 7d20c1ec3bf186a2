/*
 * Exercises the web book detail page and the web-source reader against the stub server's web book
 * 10000001. open builds a ReadXActivity from a Book passed in the intent and waits for its read
 * view to be ready. readView finds that view as the first child of flReadWidget, and text gives a
 * chapter's server text in the form the view's head line is compared against. The tests cover
 * opening the reader and its first page, tapping through a chapter, reopening at the saved
 * chapter, the speak timer, a cached local book with one chapter, and the catalog dialog.
 */
package com.midero.novel.page.readx;

import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.page.detailsweb.BookDetailActivity2;
import com.midero.novel.page.readx.web.readview.BaseReadViewX;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web book detail and the web-source reader, on the stub server's web book 10000001. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadXTest {
    /**
     * The stub server's web book, shared by the detail tests and the reader tests.
     */
    private static final int BOOK = 10000001;

    @Before
    public void setUp() {
        StubServerHolder.get();
    }

    @Test
    public void theWebDetailShowsTheBookAndOpensTheReader() throws Exception {
        // The detail page reads the book id from the extra key given by BookDetailActivity2's
        // companion.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity2.class).putExtra(BookDetailActivity2.Companion.getBOOK_ID(), BOOK);
        BookDetailActivity2 detail = Robolectric.buildActivity(BookDetailActivity2.class, intent).setup().get();
        idleUntil(() -> detail.findViewById(R.id.mBookNameTv) != null
                && "山外来信".contentEquals(((TextView) detail.findViewById(R.id.mBookNameTv)).getText()));
        // The source site line is prefixed with "来源：" ("source:").
        assertEquals("来源：www.shanwai.example", ((TextView) detail.findViewById(R.id.mTvFromSite)).getText().toString());
        detail.findViewById(R.id.mTvRead).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReadXActivity.class.getName(), started.getComponent().getClassName());
        // The reader receives the whole Book as a serializable extra, and its id must match the
        // detail page's book.
        assertEquals(BOOK, (int) ((Books.Book) started.getSerializableExtra(ReadXActivity.BOOK_KEY)).book_id);
    }

    @Test
    public void theWebDetailShowsTheBookWhenItsCatalogFailsToLoad() throws Exception {
        // Only the next request to the chapter path fails, so the detail's other loads still
        // succeed.
        StubServerHolder.get().failNext("/v13/read/chapter");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity2.class).putExtra(BookDetailActivity2.Companion.getBOOK_ID(), BOOK);
        BookDetailActivity2 detail = Robolectric.buildActivity(BookDetailActivity2.class, intent).setup().get();
        // The catalog failure shows a network toast ("网络不给力") while the book's name and the read
        // button keep working.
        idleUntil(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("山外来信", ((TextView) detail.findViewById(R.id.mBookNameTv)).getText().toString());
        detail.findViewById(R.id.mTvRead).performClick();
        assertEquals(BOOK, (int) ((Books.Book) shadowOf(detail).getNextStartedActivity().getSerializableExtra(ReadXActivity.BOOK_KEY)).book_id);
    }

    @Test
    public void theReaderShowsTheFirstPageOfTheBook() throws Exception {
        BaseReadViewX view = readView(open());
        // Position 0 is the chapter and position 1 the start offset: the reader opens at chapter
        // 1, offset 0.
        assertArrayEquals(new int[]{1, 0}, new int[]{view.getReadPos()[0], view.getReadPos()[1]});
        assertTrue(text(1).startsWith(view.getHeadLine()));
    }

    @Test
    public void tapsTurnThroughTheChapterIntoTheNextAndTheReaderReopensThere() throws Exception {
        BaseReadViewX view = readView(open());
        while (view.getReadPos()[0] == 1) {
            int[] before = view.getReadPos();
            // A tap at 90% of the width, in the right part of the page, turns forward.
            tap(view, 0.9f);
            // Each wait needs both the ready flag and a changed position, so the next tap is never
            // sent while a page is still loading.
            idleUntil(() -> view.ready && !Arrays.equals(before, view.getReadPos()));
        }
        assertEquals(2, view.getReadPos()[0]);
        assertTrue(text(2).startsWith(view.getHeadLine()));
        // A fresh reader for the same book opens at chapter 2, where the last one stopped, so the
        // read position is kept across readers.
        BaseReadViewX reopened = readView(open());
        assertEquals(2, reopened.getReadPos()[0]);
    }

    @Test
    public void aSpeakTimerEndsWhenItsViewLeavesTheWindow() throws Exception {
        BaseReadViewX view = readView(open());
        view.setSpeakTimer(5);
        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching the view from its parent ends the five-unit timer, and -1 is what
        // getLeftSpeakingTime then reports.
        assertEquals(-1, view.getLeftSpeakingTime());
    }

    @Test
    public void aLocalBookAtItsLastPageSaysSoInsteadOfOpeningReadMore() throws Exception {
        BookCatalogs.BookCatalog chapter = new BookCatalogs.BookCatalog();
        chapter.index = 1;
        chapter.isvip = 0;
        chapter.name = "第一章 山居";
        // A negative id with a cached catalog and chapter lets the reader open this book from
        // CacheManager alone.
        CacheManager.getInstance().saveCatalogs(-3601, Collections.singletonList(chapter));
        CacheManager.getInstance().saveChapter(-3601, 1, "第一章 山居\n竹影扫阶尘不动。");
        ReadXActivity reader = open(-3601, "山居笔记");
        idleUntil(() -> {
            // nextPage is called on every poll while the view is ready, so the turns go on until a
            // toast or a started activity appears.
            if (readView(reader).ready) readView(reader).nextPage();
            return ShadowToast.getTextOfLatestToast() != null || shadowOf(reader).peekNextStartedActivity() != null;
        });
        // At the one page's end the reader toasts "没有下一页啦" (no next page) and starts no activity.
        assertEquals("没有下一页啦", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reader).peekNextStartedActivity());
    }

    @Test
    public void theCatalogJumpsToAChapter() throws Exception {
        ReadXActivity reader = open();
        reader.findViewById(R.id.llBookReadToc).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_catalog);
        // The catalog rows are bound asynchronously, so the test waits for the third row before
        // clicking it.
        idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Adapter position 2 is the third row, and the reader lands on chapter 3, so positions
        // count from 0 and chapters from 1.
        idleUntil(() -> readView(reader).ready && readView(reader).getReadPos()[0] == 3);
        assertTrue(text(3).startsWith(readView(reader).getHeadLine()));
    }

    private static ReadXActivity open() throws Exception {
        return open(BOOK, "山外来信");
    }

    private static ReadXActivity open(int id, String name) throws Exception {
        Books.Book book = new Books.Book();
        book.book_id = id;
        book.book_name = name;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadXActivity.class).putExtra(ReadXActivity.BOOK_KEY, book);
        ReadXActivity reader = Robolectric.buildActivity(ReadXActivity.class, intent).setup().get();
        // The activity adds its read view to flReadWidget later, so the wait covers both the
        // view's absence and its loading.
        idleUntil(() -> readView(reader) != null && readView(reader).ready);
        return reader;
    }

    private static String text(int chapter) {
        // Ideographic spaces are removed and the text trimmed, so a page's head line can be
        // matched as a prefix.
        return NovelApi.getInstance().getChapterSync(BOOK, chapter, 0).rows.content.replace("\u3000", "").trim();
    }

    private static void tap(View view, float x) {
        float w = view.getWidth(), h = view.getHeight();
        // The down and up come 50 ms apart at one point halfway down the view, which the reader
        // takes as a tap, not a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * x, h / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, w * x, h / 2, 0));
    }

    private static BaseReadViewX readView(ReadXActivity reader) {
        ViewGroup widget = reader.findViewById(R.id.flReadWidget);
        // Returns null until the activity has added its read view.
        return widget.getChildCount() > 0 ? (BaseReadViewX) widget.getChildAt(0) : null;
    }

}

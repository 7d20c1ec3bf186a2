/*
 * Drives the book-cache flow under Robolectric against the shared stub server. In the first test a
 * logged-in user downloads every chapter of book 2 through the detail screen's buy dialog. The
 * test then runs the download service by hand from the intent the app asked to start, checks that
 * the cache screen lists the book, and reads the VIP chapter from its stored file after signing
 * out. The second test writes a cache record and a chapter file directly, then checks that the
 * cache screen's delete removes the row, the file and the record. Both tests depend on
 * StubServerHolder.get() having set novel.server before any screen makes a request.
 */
package com.midero.novel.page.bookcache;

import static com.midero.novel.Screens.readView;
import static com.midero.novel.Screens.started;
import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.support.BookCacheRecord;
import com.midero.novel.cache.BookCacheRecordManager;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.buy.BuyChaptersDialog;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.read.ReadActivity;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.stub.StubServer;
import com.midero.novel.utils.FileUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloading a book from its detail screen, the cache screen that lists it, and reading it offline. */
@RunWith(RobolectricTestRunner.class)
public class BookCacheTest {

    /** The list's row that shows this book (other tests' downloads may be listed too). */
    private static View withText(RecyclerView list, String name) {
        // The list is measured and laid out at a fixed 1080×1920 before its children are read, so
        // that rows bound since the last call become child views; without this the loop below can
        // find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only rows that are attached children are searched, so a book lying beyond the laid-out
        // 1920 px reads as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tv_book_name))) return list.getChildAt(i);
        }
        // Null means the book is not shown. Callers use it both to wait for a row to appear and to
        // assert that it is gone.
        return null;
    }

    @Test
    public void aDownloadedBookIsStoredListedInTheCacheAndReadWithoutTheServer() throws Exception {
        StubServer server = StubServerHolder.get();
        String mobile = "13900001501";
        // The download button needs a logged-in user, so the login goes through the API before any
        // screen opens.
        login(mobile);

        // the detail screen's download: all chapters, the VIP one bought from the balance
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BookDetailActivity.start(caller, 2);
        BookDetailActivity detail = started(caller, BookDetailActivity.class);
        RecyclerView catalog = detail.findViewById(R.id.rv_catalog);
        // Waiting for all five catalog entries and the drawer status means the buy dialog is built
        // from the full catalog.
        idleUntil(() -> catalog.getAdapter().getItemCount() == 5 && text(detail.getWindow().getDecorView(), R.id.tv_drawer_status).length() > 0);
        detail.findViewById(R.id.tv_download).performClick();
        BuyChaptersDialog dialog = (BuyChaptersDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the account balance of 100 before buying. After paying the 20-coin
        // total asserted below, the account holds 100 − 20 = 80, as checked once the download
        // ends.
        idleUntil(() -> "100".equals(text(dialog.getWindow().getDecorView(), R.id.mMyCoins)));
        dialog.findViewById(R.id.mBuyAllChapters).performClick();
        assertEquals("应付总额：20书币", text(dialog.getWindow().getDecorView(), R.id.mNeedCions));
        dialog.findViewById(R.id.mBuyChaptersBtn).performClick();

        // Robolectric records a startService call instead of running the service. The test takes
        // the recorded intent and drives DownloadBookService itself, with flags 0 and start id 1.
        Intent started = idleUntilStarted();
        ServiceController<DownloadBookService> service = Robolectric.buildService(DownloadBookService.class, started).create().startCommand(0, 1);
        idleUntil(() -> "缓存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Destroying the service only after the completion toast leaves time for all chapter files
        // to be written.
        service.destroy();
        // All five chapters must be on disk, including chapter 5, which the server keeps back from
        // guests.
        for (int chapter = 1; chapter <= 5; chapter++) assertNotNull(CacheManager.getInstance().getChapterFile(2, chapter));
        assertEquals("80", await(NovelApi.getInstance().getAccount()).rows.bookcoins);

        // the cache screen, reached from the drawer, lists it with its size
        BookCacheActivity.Factory.invoke(caller);
        BookCacheActivity cache = started(caller, BookCacheActivity.class);
        RecyclerView list = cache.findViewById(R.id.rv_book_cache);
        idleUntil(() -> withText(list, "青山夜雨") != null);
        assertNotEquals("0B", text(withText(list, "青山夜雨"), R.id.tv_cache_size));

        // signed out the server keeps the VIP chapter back, yet the reader opens it from the download
        UserManager.INSTANCE.logout();
        assertEquals(1, await(NovelApi.getInstance().getChapter(2, 5, 0)).rows.isvip);
        // Ideographic spaces are stripped and the text trimmed, so the stored chapter can be
        // compared with the headline the reader shows.
        String stored = FileUtils.readFile(CacheManager.getInstance().getChapterFile(2, 5).getPath()).replace("\u3000", "").trim();
        Books.Book book = new Books.Book();
        book.book_id = 2;
        book.book_name = "青山夜雨";
        ReadActivity.start(caller, book, 5);
        ReadActivity reader = started(caller, ReadActivity.class);
        idleUntil(() -> readView(reader.getWindow().getDecorView()) != null && readView(reader.getWindow().getDecorView()).getHeadLine() != null);
        // The reader's headline is the start of the stored text, while the server withholds the
        // chapter, so the page came from the download.
        assertTrue(stored.startsWith(readView(reader.getWindow().getDecorView()).getHeadLine()));
    }

    /** The download service's start, among the services the app started. */
    private static Intent idleUntilStarted() throws Exception {
        // A one-element array lets the polling lambda hand the found intent back out.
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            // Each poll drains the queue of started services and skips starts of other services.
            // If several DownloadBookService starts are queued, the last one wins.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (DownloadBookService.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void deletingACachedBookRemovesItsChapters() throws Exception {
        StubServerHolder.get();
        // The record and the chapter file are written directly, without the server, so this test
        // does not depend on a download.
        BookCacheRecordManager.INSTANCE.saveOrInsert(new BookCacheRecord(3, 0, "长街灯火", "周行", null, null, "言情", 2, "0B"));
        CacheManager.getInstance().saveChapter(3, 1, "第一章的正文，存下来离线读。");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BookCacheActivity.Factory.invoke(caller);
        BookCacheActivity cache = started(caller, BookCacheActivity.class);
        RecyclerView list = cache.findViewById(R.id.rv_book_cache);
        idleUntil(() -> withText(list, "长街灯火") != null);
        withText(list, "长街灯火").findViewById(R.id.tv_delete).performClick();
        // The row is expected to be gone right after the click, with no idling in between.
        assertNull(withText(list, "长街灯火"));
        assertNull(CacheManager.getInstance().getChapterFile(3, 1));
        assertNull(BookCacheRecordManager.INSTANCE.getByBookId(3));
    }
}

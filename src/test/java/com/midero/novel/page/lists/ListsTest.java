/*
 * Opens the history, favourites, cache and weekly-picks screens the way their callers do and
 * checks what each list shows and what its actions change. Each test first seeds state through the
 * same calls the app makes: a history sync, a favour request, a download start, or a shelf-store
 * removal. Before each test the user is logged out and a fresh blank caller activity is built.
 * Screens started through their companion or factory helpers are then picked up with started. The
 * lists fill from the stub server asynchronously, so each check waits with idleUntil rather than a
 * single idle.
 */
package com.midero.novel.page.lists;

import static com.midero.novel.Screens.started;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.History;
import com.midero.novel.cache.BookCacheRecordManager;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.HistoryRepo;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.bookcache.BookCacheActivity;
import com.midero.novel.page.history.HistoryActivity;
import com.midero.novel.page.myfavorite.MyFavoriteActivity;
import com.midero.novel.page.weeklydetail.WeeklyDetailActivity;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.stub.StubServer;
import com.midero.novel.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cache, history, favourites and weekly picks screens, opened as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private StubServer server;
    /**
     * Blank activity used as the context for each screen's start helper; it is rebuilt before
     * every test.
     */
    private Activity caller;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // Logging out keeps a user left behind by another test out of guest checks, such as the
        // history spinner test.
        UserManager.INSTANCE.logout();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String textOfRow(RecyclerView rv, int position, int id) {
        // Assumes the row is already bound; a null holder gives a NullPointerException.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static History read(int bookId, String name, long readTime) {
        // Fills only the fields the sync is fed here. The first test expects the entry with
        // read_time 2000 above the one with 1000.
        History h = new History();
        h.book_id = bookId;
        h.book_name = name;
        h.read_time = readTime;
        return h;
    }

    @Test
    public void historyListsTheLastReadBookFirstAndClearingEmptiesIt() throws Exception {
        login("13900000101");
        // what ReadActivity.start reports for each book opened
        await(HistoryRepo.INSTANCE.syncWithServer(Arrays.asList(read(1, "先读的书", 1000)), null, 1, null));
        // Two syncs, one per book, with the second carrying the larger read_time.
        await(HistoryRepo.INSTANCE.syncWithServer(Arrays.asList(read(2, "后读的书", 2000)), null, 1, null));

        HistoryActivity.Companion.invoke(caller);
        HistoryActivity history = started(caller, HistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.mHistoryRv);
        // Waits for both rows, because the list loads from the server after the screen opens.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("后读的书", textOfRow(rv, 0, R.id.tv_history_name));

        // The title bar's right button asks for confirmation, and the positive button of the
        // latest dialog confirms the clear.
        history.findViewById(R.id.tv_title_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-state container becoming visible marks the clear as finished.
        idleUntil(() -> history.findViewById(R.id.mNoNetContainer).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("您还没有看过书籍", ((TextView) history.findViewById(R.id.tvTips)).getText().toString());
    }

    @Test
    public void historyHidesItsSpinnerForAGuestAndWhenTheLoadFails() throws Exception {
        HistoryActivity.Companion.invoke(caller);
        started(caller, HistoryActivity.class);
        // For a guest no load runs, so after idling no loading dialog may still be showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        login("13900003601");
        // Makes the next history request fail, so the spinner must also close on an error.
        server.failNext("/app/user/readlog");
        HistoryActivity.Companion.invoke(caller);
        started(caller, HistoryActivity.class);
        // Taken straight after the start, so it is the dialog shown for this load.
        Dialog spinner = ShadowDialog.getLatestDialog();
        idleUntil(() -> !spinner.isShowing());
    }

    @Test
    public void aFavouritedBookListShowsAmongTheFavourites() throws Exception {
        login("13900000102");
        // what the book-list detail's collect button sends
        assertEquals(200, await(NovelApi.getInstance().favorBookList(2, 1, 0)).code);

        MyFavoriteActivity.Companion.invoke(caller);
        MyFavoriteActivity favorites = started(caller, MyFavoriteActivity.class);
        RecyclerView rv = favorites.findViewById(R.id.myFavoriteRv);
        // Waits for a book-list row, not just any row, because a placeholder row has no
        // bookListName view.
        idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null
                && rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookListName) != null);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("都市书单", textOfRow(rv, 0, R.id.bookListName));

        // no topic is favourited: the topic tab shows the empty row
        favorites.findViewById(R.id.bookTopicTv).performClick();
        // View type 0 is the empty row the test expects, so the count of 1 is that placeholder and
        // not a topic.
        idleUntil(() -> rv.getAdapter().getItemViewType(0) == 0);
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void theCacheScreenListsADownloadedBookAndDeletesIt() throws Exception {
        Books.Book book = new Books.Book();
        book.book_id = 3;
        book.book_name = "缓存的书";
        // the download button's call: records the book; its chapters then land in the book's folder
        DownloadBookService.start(caller, book, server.url() + "/download/3.zip");
        // Writing a chapter by hand gives the cached book a nonzero size, which the 0B check below
        // relies on.
        File chapter = FileUtils.getChapterFile(3, 1);
        try (FileWriter w = new FileWriter(chapter)) {
            w.write("第一章的正文");
        }

        BookCacheActivity.Factory.invoke(caller);
        BookCacheActivity cache = started(caller, BookCacheActivity.class);
        RecyclerView rv = cache.findViewById(R.id.rv_book_cache);
        // Waits for the count and for a bound holder, because textOfRow needs row 0 laid out.
        idleUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("缓存的书", textOfRow(rv, 0, R.id.tv_book_name));
        assertNotEquals("0B", textOfRow(rv, 0, R.id.tv_cache_size));

        // edit, pick the book, delete
        cache.findViewById(R.id.tv_title_right).performClick();
        // Edit mode rebinds the rows, so the test waits for row 0 again before clicking it to
        // select the book.
        idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        cache.findViewById(R.id.tv_del).performClick();
        // After idling, the delete must have emptied the list, removed the record and removed the
        // chapter file.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertNull(BookCacheRecordManager.INSTANCE.getByBookId(3));
        assertFalse(chapter.exists());
    }

    @Test
    public void theWeeksPicksShowAndTheFirstGoesOnTheShelf() throws Exception {
        // The sid extra picks the weekly list. Its value 1 matches the id passed to
        // getWeeklyRecommend below.
        WeeklyDetailActivity weekly = Robolectric.buildActivity(WeeklyDetailActivity.class,
                new Intent(caller, WeeklyDetailActivity.class).putExtra("sid", 1)).setup().get();
        RecyclerView rv = weekly.findViewById(R.id.rc_author_book);
        // The stub server's list is expected to hold five books.
        idleUntil(() -> rv.getAdapter().getItemCount() == 5);
        // Fetching the same list directly lets the test compare against the server's first book
        // instead of a fixed name.
        Books.Book first = await(NovelApi.getInstance().getWeeklyRecommend(1)).rows.book.get(0);
        // Unspecified measure specs, then a 1080 by 1920 layout, make the RecyclerView bind row 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        assertEquals(first.book_name, textOfRow(rv, 0, R.id.tv_book_title));

        // Removing the book first means the collect click adds it, whatever an earlier test left
        // in the store.
        BookDownloadStore.INSTANCE.remove(first.book_id);
        TextView collect = weekly.findViewById(R.id.tv_collect);
        collect.performClick();
        // The label changes to 移出书架 once the add is done, so the test waits on it before checking
        // the store.
        idleUntil(() -> "移出书架".equals(collect.getText().toString()));
        assertTrue(BookDownloadStore.INSTANCE.contains(first.book_id));
    }
}

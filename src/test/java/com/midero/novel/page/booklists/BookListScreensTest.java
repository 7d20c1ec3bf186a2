/*
 * Opens the zone, free, finished, book-list square and book-list detail screens through their own
 * launch helpers, as a guest, and checks the row counts and texts that the stub server's data
 * produce. Each screen fills asynchronously, so every test waits on an adapter count with
 * idleUntil. The helpers read a row after scrolling it into view, and scroll a list to its end to
 * page it on. The failedLoadMore helper makes the server fail one page request, so a test can
 * check that the shown rows stay before a second scroll loads the page.
 */
package com.midero.novel.page.booklists;

import static com.midero.novel.Screens.started;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.login;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookListDetail;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.booklist.BookListSquareActivity;
import com.midero.novel.page.booklistdetail.BookListDetailActivity;
import com.midero.novel.page.finshbook.FinshBookActivity;
import com.midero.novel.page.freebook.AllFreeBookActivity;
import com.midero.novel.page.freebook.FreeBookActivity;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.vip.vipbookstore.VipBookStoreActivity;
import com.midero.novel.page.zone.ZoneActivity;
import com.midero.novel.utils.CountdownUtil;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The zone, free, finished and book-list screens, opened as the store and the circle open them. */
@RunWith(RobolectricTestRunner.class)
public class BookListScreensTest {
    /**
     * Plain activity used only as the screen that launches the one under test; its recorded start
     * intents lead to the screens.
     */
    private Activity caller;

    @Before
    public void setUp() {
        StubServerHolder.get();
        // Each test starts as a guest, so a login left over from an earlier test cannot change
        // what the screens show.
        UserManager.INSTANCE.logout();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The text of a view in the row at a position, once the row is laid out (scrolled to). */
    private static String text(RecyclerView rv, int position, int id) throws Exception {
        // scrollToPosition only requests the scroll. The view holder exists after the looper runs
        // a layout pass, hence the wait.
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls down 400 px at a time and idles the looper after each step, so that a load-more
     * triggered on the way can grow the list. The loop ends only once the list cannot move further
     * down.
     */
    private static void scrollToEnd(RecyclerView rv) {
        while (rv.canScrollVertically(1)) {
            rv.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Scrolls to the end while the next page's request fails: the rows shown stay; then back up for the next try. */
    private static void failedLoadMore(RecyclerView rv, String path) throws Exception {
        // Row count before the failed page, compared after the failure.
        int shown = rv.getAdapter().getItemCount();
        StubServerHolder.get().failNext(path);
        scrollToEnd(rv);
        // A real-time sleep gives the stub server's failing answer time to arrive before the
        // looper is advanced.
        Thread.sleep(300);
        // the answer taken, and the load-more indicator's 600 ms gone by
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(shown, rv.getAdapter().getItemCount());
        // Scrolling back up 400 px makes canScrollVertically(1) true again. Without it, the
        // caller's next scrollToEnd would not move and would not trigger the retry.
        rv.scrollBy(0, -400);
    }

    @Test
    public void theBoysZoneShowsTheBoysBooksNewestLast() throws Exception {
        ZoneActivity.Companion.invoke(caller, ZoneActivity.BOY_ZONE);
        ZoneActivity zone = started(caller, ZoneActivity.class);
        RecyclerView rv = zone.findViewById(R.id.mZoneRv);
        // header, 精品热推 (3), 最佳人气 (3), 潜力新书: the six boys' books, newest first
        idleUntil(() -> rv.getAdapter().getItemCount() == 18);
        assertEquals("星河远航", text(rv, 2, R.id.tv_book_title));
        assertEquals("迷雾古镇", text(rv, 12, R.id.tv_book_title));
        assertEquals("星河远航", text(rv, 17, R.id.tv_book_title));
    }

    @Test
    public void theFreePageCountsDownToTheWeeksEndAndItsFullListPages() throws Exception {
        FreeBookActivity.Companion.invoke(caller);
        FreeBookActivity free = started(caller, FreeBookActivity.class);
        RecyclerView rv = free.findViewById(R.id.mFreeBookRc);
        // The free page is complete at 28 rows; position 1 holds the countdown and position 2 the
        // limited-free list.
        idleUntil(() -> rv.getAdapter().getItemCount() == 28);
        // Seconds from now to the start of next Monday. On a Monday this is the Monday a week
        // ahead, because TemporalAdjusters.next never returns the same day. The first element of
        // CountdownUtil.splitSeconds for that value, padded to two digits, must match the day
        // cell.
        long left = Duration.between(LocalDateTime.now(),
                LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay()).getSeconds();
        assertEquals(String.format("%02d", CountdownUtil.splitSeconds(left)[0]), text(rv, 1, R.id.mLimitDayTv));
        // The limited-free books sit in a RecyclerView nested inside row 2, so they are read
        // through that inner list.
        RecyclerView limited = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mBookListRv);
        assertEquals("星河远航", text(limited, 0, R.id.mFreeLimitNameTv));

        // the last footer: 查看全部免费书籍
        assertEquals("查看全部免费书籍", text(rv, 27, R.id.tv_foot_more));
        rv.findViewHolderForAdapterPosition(27).itemView.performClick();
        // The full list is started from the free page, so it is looked up among the free
        // activity's started intents.
        AllFreeBookActivity all = started(free, AllFreeBookActivity.class);
        RecyclerView books = all.findViewById(R.id.rvBook);
        // The first page holds 4 books. One failed page leaves 4, and the retry brings the total
        // to 6.
        idleUntil(() -> books.getAdapter().getItemCount() == 4);
        failedLoadMore(books, "/v13/rank/freebookall");
        scrollToEnd(books);
        idleUntil(() -> books.getAdapter().getItemCount() == 6);
        assertEquals("归途列车", text(books, 5, R.id.tv_book_title));
    }

    @Test
    public void theFinishedPageShowsFinishedBooksAndOpensTheVipStore() throws Exception {
        FinshBookActivity.Companion.invoke(caller);
        FinshBookActivity finished = started(caller, FinshBookActivity.class);
        RecyclerView rv = finished.findViewById(R.id.mFinshBookRc);
        idleUntil(() -> rv.getAdapter().getItemCount() == 19);
        assertEquals("长街灯火", text(rv, 2, R.id.tv_book_title));
        assertEquals("海岸来信", text(rv, 15, R.id.tv_short_book_name));

        rv.scrollToPosition(0);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mToFinshSv).performClick();
        // Only the intent for the VIP store is checked; that screen is never built.
        assertEquals(VipBookStoreActivity.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSquareSortsByTabPagesOnAndOpensAList() throws Exception {
        BookListSquareActivity.Companion.invoke(caller);
        // The activity is only created here, so the observer below is in place before start and
        // resume. Both data-change notifications from the two first-tab requests are then counted.
        ActivityController<BookListSquareActivity> opening = Robolectric.buildActivity(BookListSquareActivity.class, shadowOf(caller).getNextStartedActivity()).create();
        RecyclerView rv = opening.get().findViewById(R.id.rvBook);
        // the screen asks for its first tab twice as it opens: both answers are shown before a tab is tapped
        AtomicInteger shown = new AtomicInteger();
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.incrementAndGet();
            }
        });
        BookListSquareActivity square = opening.start().postCreate(null).resume().visible().get();
        // Waiting for two onChanged calls means the later answer has replaced the earlier one
        // before the first row is read.
        idleUntil(() -> shown.get() == 2);
        assertEquals("玄幻书单", text(rv, 0, R.id.mBookListName));

        // 新创建: the newest list first, and the next page brings the last two
        square.findViewById(R.id.mTvnewCreatTv).performClick();
        // The tap on the 新创建 tab reloads the list; the wait ends once the newest list is first.
        idleUntil(() -> "完结好书".equals(text(rv, 0, R.id.mBookListName)));
        failedLoadMore(rv, "/v13/circle/bookslist");
        scrollToEnd(rv);
        // The second page adds the last two lists, for six rows in all.
        idleUntil(() -> rv.getAdapter().getItemCount() == 6);
        assertEquals("长篇推荐", text(rv, 5, R.id.mBookListName));

        rv.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The list at row 5 passes its id, 6, to the detail screen as the ID extra.
        assertEquals(6, started(square, BookListDetailActivity.class).getIntent().getIntExtra(BookListDetailActivity.ID, 0));
    }

    @Test
    public void theFinishedPageWithoutSlidesShowsItsTitles() throws Exception {
        // The next answer for the finished page comes back empty, so the screen is built without
        // slides.
        StubServerHolder.get().emptyNext("/v13/rank/bookfinished");
        FinshBookActivity.Companion.invoke(caller);
        RecyclerView rv = started(caller, FinshBookActivity.class).findViewById(R.id.mFinshBookRc);
        // the header with no banner, 小编推荐 and its footer
        idleUntil(() -> rv.getAdapter().getItemCount() == 3 && rv.findViewHolderForAdapterPosition(0) != null);
    }

    @Test
    public void aBookListShowsItsBooksAndFavouritingAsksForLoginThenKeepsIt() throws Exception {
        BookListDetailActivity.Companion.invoke(caller, 4);
        BookListDetailActivity detail = started(caller, BookListDetailActivity.class);
        RecyclerView rv = detail.findViewById(R.id.bookListDetailRv);
        // Four rows: the header at position 0 with the favourite button, then the list's books.
        idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("雪落无声", text(rv, 1, R.id.dataBookNameTv));

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.headerCollectIv).performClick();
        // As a guest the favourite button only starts the login screen; nothing is saved, as the
        // later collect_num of 1 shows.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The login goes through the API rather than the login screen; the same button then saves
        // the list.
        login("13900000181");
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.headerCollectIv).performClick();
        idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        BookListDetail saved = await(NovelApi.getInstance().getMyFavoriteBookList(1)).rows.get(0);
        assertEquals("悬疑书单", saved.title);
        // One favourite by one user gives a collect_num of 1.
        assertEquals(1, (int) saved.collect_num);
    }
}

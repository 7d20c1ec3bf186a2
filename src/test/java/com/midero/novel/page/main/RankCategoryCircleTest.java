/*
 * Checks MainActivity's rank and circle tabs, plus the category, tag and topic screens they lead
 * to, against the stub server's fixed data. setUp obtains the stub server, runs returningUser and
 * builds a fresh MainActivity for each test. Each test then clicks rows and waits with idleUntil
 * until a list holds the expected count and titles. The text helper returns null for rows that are
 * not bound, so it can be polled inside those waits.
 */
package com.midero.novel.page.main;

import static com.midero.novel.Screens.returningUser;
import static com.midero.novel.Screens.started;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.bean.GetCircleResp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.fenlei.FenleiActivity;
import com.midero.novel.page.tag.TagActivity;
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The rank and circle tabs of the main screen, and the category screen with its books. */
@RunWith(RobolectricTestRunner.class)
public class RankCategoryCircleTest {
    /**
     * Built fresh in setUp before each test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StubServerHolder.get();
        returningUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(RecyclerView rv, int position, int id) {
        // Returns null when the position has no bound view holder, for example a row not yet laid
        // out or scrolled out of view, so waits can poll until the row appears.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theRankTabShowsTheChosenRanksBooks() throws Exception {
        main.findViewById(R.id.mPaihangTabView).performClick();
        RecyclerView ranks = main.findViewById(R.id.rv_bangdan);
        // The book list view only exists once the rank page has built it, so the test polls for it
        // before looking it up.
        idleUntil(() -> main.findViewById(R.id.rv_book) != null);
        RecyclerView books = main.findViewById(R.id.rv_book);
        // the first rank (by size) of the boys' books is shown first
        idleUntil(() -> ranks.getAdapter().getItemCount() == 3 && books.getAdapter().getItemCount() == 6);

        // 完结榜: the boys' finished books, newest first
        ranks.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The title check on top of the count makes sure row 0 is bound to the new list before it
        // is read.
        idleUntil(() -> books.getAdapter().getItemCount() == 2 && "铁骨丹心".equals(text(books, 0, R.id.tv_book_name)));
        assertEquals("旧港往事", text(books, 1, R.id.tv_book_name));

        books.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // BOOK_ID carries the clicked book's id; the 0 default would come back only if the extra
        // were missing.
        assertEquals(9, detail.getIntExtra("BOOK_ID", 0));
    }

    @Test
    public void aCategoryListsItsBooksAndTheStateFilterNarrowsThem() throws Exception {
        FenleiActivity.Companion.start(main);
        FenleiActivity fenlei = started(main, FenleiActivity.class);
        RecyclerView cates = fenlei.findViewById(R.id.rv_fenlei);
        // 男生: 玄幻 都市, 女生: 言情 悬疑
        idleUntil(() -> cates.getAdapter().getItemCount() == 6 && "玄幻".equals(text(cates, 1, R.id.mFenleiCateNameTv)));
        cates.findViewHolderForAdapterPosition(1).itemView.performClick();

        TagActivity tag = started(fenlei, TagActivity.class);
        RecyclerView books = tag.findViewById(R.id.rv_book);
        // The tag screen's first page holds three books, with this title first.
        idleUntil(() -> books.getAdapter().getItemCount() == 3 && "星河远航".equals(text(books, 0, R.id.tv_book_title)));

        // the state spinner: 全部, 连载, 完结
        tag.findViewById(R.id.mStateSpinner).performClick();
        RecyclerView spinner = tag.findViewById(R.id.mSpinnerRv);
        idleUntil(() -> "完结".equals(text(spinner, 2, R.id.mCateTv)));
        // Picking the third option keeps only the finished books, which leaves one.
        spinner.findViewHolderForAdapterPosition(2).itemView.performClick();
        idleUntil(() -> books.getAdapter().getItemCount() == 1 && "铁骨丹心".equals(text(books, 0, R.id.tv_book_title)));
        // Once a pick is made, the spinner's list holds no items.
        assertEquals(0, spinner.getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void aFailedLoadMoreKeepsTheCategorysBooks() throws Exception {
        TagActivity.start(main, 1, "玄幻");
        RecyclerView books = started(main, TagActivity.class).findViewById(R.id.rv_book);
        idleUntil(() -> books.getAdapter().getItemCount() == 3 && "星河远航".equals(text(books, 0, R.id.tv_book_title)));
        // on a short screen the three books scroll; at the end the next page's request fails
        StubServerHolder.get().failNext("/app/category/bookdata");
        while (books.canScrollVertically(1)) books.scrollBy(0, 400);
        // The real-time sleep gives the failing request time to come back before 700 ms of looper
        // idling delivers its result.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The failed page neither adds rows nor clears the three already shown.
        assertEquals(3, books.getAdapter().getItemCount());
        assertEquals("星河远航", text(books, 0, R.id.tv_book_title));
    }

    @Test
    public void theCircleShowsTopicsAndATopicOpensWithItsBooks() throws Exception {
        main.findViewById(R.id.mFenleiTabView).performClick();
        RecyclerView circle = main.findViewById(R.id.rv_quanzi);
        // 热门专题 with four topics, 共享书单 with the first four book lists
        idleUntil(() -> circle.getAdapter().getItemCount() == 10);
        // Scrolling first gets row 6 bound, since text returns null for rows without a view
        // holder.
        circle.scrollToPosition(6);
        idleUntil(() -> text(circle, 6, R.id.mBookListName) != null);
        assertEquals("玄幻书单", text(circle, 6, R.id.mBookListName));
        // The loading indicator is hidden once the data has arrived.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.tvLoading).getVisibility());

        circle.scrollToPosition(2);
        idleUntil(() -> circle.findViewHolderForAdapterPosition(2) != null);
        circle.findViewHolderForAdapterPosition(2).itemView.performClick();
        TopicDetailActivity topic = started(main, TopicDetailActivity.class);
        RecyclerView rv = topic.findViewById(R.id.rvTopicDe);
        idleUntil(() -> text(rv, 0, R.id.topicTitleTv) != null);
        assertEquals("都市专题", text(rv, 0, R.id.topicTitleTv));
        assertEquals("本周都市好书：《青山夜雨》《旧港往事》《迷雾古镇》", text(rv, 0, R.id.topicContentTv));
    }

    @Test
    public void aSavedCircleWithoutTopicsShowsItsBookListOffline() throws Exception {
        // saved last time: no hot topics, one book list with a single cover
        AppPrefs.saveQuanzi(new Gson().fromJson("{\"code\":200,\"rows\":{\"share\":[{\"title\":\"玄幻书单\",\"cover\":[\"c\"]}]}}", GetCircleResp.class));
        // A null active network makes the device look offline, so the circle is built from the
        // copy saved above.
        shadowOf((ConnectivityManager) main.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.mFenleiTabView).performClick();
        RecyclerView circle = main.findViewById(R.id.rv_quanzi);
        // With no topics, the book list appears at position 1.
        idleUntil(() -> text(circle, 1, R.id.mBookListName) != null);
        assertEquals("玄幻书单", text(circle, 1, R.id.mBookListName));
        assertEquals(android.view.View.GONE, main.findViewById(R.id.tvLoading).getVisibility());
    }
}

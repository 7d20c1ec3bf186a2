/*
 * Drives the store tab of MainActivity against the stub server. Before each test, setUp marks a
 * returning user, removes any featured page a previous test saved, builds the activity, taps the
 * store tab and keeps its ViewPager. A page's view exists only after the pager's layout pass, so
 * list() waits on the adapter until the view at that position appears, then hands back its
 * RecyclerView. The tests cover the featured content, the scroll handler's callbacks, loading more
 * on the boys' and girls' pages, opening a detail from a book or a banner, changing a section, and
 * showing the saved featured page offline.
 */
package com.midero.novel.page.main.shucheng;

import static com.midero.novel.Screens.returningUser;
import static com.midero.novel.Screens.row;
import static com.midero.novel.Screens.scrolledTo;
import static com.midero.novel.Screens.withText;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.commonViews.BannerView;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.main.MainActivity;
import com.midero.novel.page.main.shucheng.newimpl.ScScrollHandler;
import com.midero.novel.page.main.shucheng.newimpl.ScViewPagerAdapter;
import com.midero.novel.utils.PrefsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store tab as a user reaches it: featured and boys' pages from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        StubServerHolder.get();
        returningUser();
        // no featured page saved by an earlier test: what shows first is the server's
        PrefsProvider.prefs.remove("JINGXUAN");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pager only belongs to the store tab, so the tab is tapped before looking the pager
        // up.
        activity.findViewById(R.id.mShuchengTabView).performClick();
        pager = activity.findViewById(R.id.mScViewPager);
    }

    /** The page's list, once the pager's layout pass has made the page. */
    private RecyclerView list(int position) throws Exception {
        return list(pager, position);
    }

    /**
     * Takes any pager, so the offline test can read the list of a second MainActivity.
     */
    private static RecyclerView list(ViewPager pager, int position) throws Exception {
        ScViewPagerAdapter adapter = (ScViewPagerAdapter) pager.getAdapter();
        // getItemView stays null until the pager has created that page. idleUntil keeps running
        // the looper until the condition holds.
        idleUntil(() -> adapter.getItemView(position) != null);
        return adapter.getItemView(position).getRecyclerView();
    }

    @Test
    public void theFeaturedPageShowsTheServersBooks() throws Exception {
        activity.findViewById(R.id.mJingxuanTabTv).performClick();
        assertEquals(0, pager.getCurrentItem());
        RecyclerView rv = list(0);
        // An item count above zero is not enough on its own, so this also waits until a known
        // featured title can be scrolled to.
        idleUntil(() -> rv.getAdapter().getItemCount() > 0 && scrolledTo(rv, "星河远航") != null);
        // the entries to categories, VIP, finished and free books close the page
        int last = rv.getAdapter().getItemCount() - 1;
        // Scrolls first so the last adapter position has a bound view before row() reads it.
        rv.scrollToPosition(last);
        assertNotNull(row(rv, last).findViewById(R.id.mFenleiLl));
    }

    @Test
    public void theScrollHandlerTellsTheTopAndLeavingIt() throws Exception {
        RecyclerView rv = list(0);
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        List<String> calls = new ArrayList<>();
        // A fresh handler bound only to the featured list, so it records just what this scroll
        // causes.
        ScScrollHandler handler = new ScScrollHandler();
        handler.setOnScrollToTop(() -> { calls.add("top"); return Unit.INSTANCE; });
        handler.setOnLeaveTop(() -> { calls.add("left"); return Unit.INSTANCE; });
        handler.bindRecyclerView(rv);
        // One 400-pixel scroll from the top must produce exactly these two callbacks, in order:
        // the top is reported first, then leaving it.
        rv.scrollBy(0, 400);
        assertEquals(Arrays.asList("top", "left"), calls);
    }

    @Test
    public void theBoysPageShowsItsBooksAndLoadsMoreAtTheEnd() throws Exception {
        // the store opens on the page of the reading preference: boys
        assertEquals(2, pager.getCurrentItem());
        RecyclerView rv = list(2);
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        // The number of rows on the first page. Loading more must add exactly two to it.
        int before = rv.getAdapter().getItemCount();
        assertNotNull(scrolledTo(rv, "铁骨丹心"));
        // Scrolls 400 pixels at a time, idling the main looper after each step so any load-more
        // request can post its result. It stops once the list cannot move down.
        while (rv.canScrollVertically(1)) {
            rv.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // page 2 of the boys' books, four a page: the last two of six
        idleUntil(() -> rv.getAdapter().getItemCount() == before + 2);
    }

    @Test
    public void tappingABookOpensItsDetail() throws Exception {
        RecyclerView rv = list(0);
        idleUntil(() -> scrolledTo(rv, "星河远航") != null);
        scrolledTo(rv, "星河远航").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The featured book scrolled to above carries id 1 in its extra.
        assertEquals(1, intent.getIntExtra("BOOK_ID", 0));
    }

    @Test
    public void theGirlsPageShowsItsBooksAndLoadsMoreAtTheEnd() throws Exception {
        activity.findViewById(R.id.mNvshengTabTv).performClick();
        // The girls' tab selects pager position 1. Featured is 0 and boys is 2.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView rv = list(1);
        idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        int before = rv.getAdapter().getItemCount();
        assertNotNull(scrolledTo(rv, "海岸来信"));
        while (rv.canScrollVertically(1)) {
            rv.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // page 2 of the girls' books, four a page: the last two of six
        idleUntil(() -> rv.getAdapter().getItemCount() == before + 2);
    }

    /** The banner page in view. */
    private static View shownPage(ViewPager vp) {
        // The child whose left edge equals the pager's scroll offset is the one on screen.
        // Requiring a width above zero stops an unlaid pager from matching, since there every
        // child's left would equal a scroll of 0.
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getWidth() > 0 && vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aBannerOpensItsLinkThroughTheRouter() throws Exception {
        RecyclerView rv = list(0);
        // Waits for the banner to be bound and for one of its pages to be laid out in view before
        // clicking it.
        idleUntil(() -> rv.findViewById(R.id.view_banner) != null
                && shownPage(((BannerView<?>) rv.findViewById(R.id.view_banner)).getViewPager()) != null);
        ViewPager vp = ((BannerView<?>) rv.findViewById(R.id.view_banner)).getViewPager();
        shownPage(vp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        // the server's banners link qt://book/<id> to its hot books 1, 4, 7 and 10
        assertEquals(new int[]{1, 4, 7, 10}[vp.getCurrentItem() % 4], intent.getIntExtra("BOOK_ID", 0));
    }

    @Test
    public void changingASectionShowsItsOtherBooks() throws Exception {
        RecyclerView rv = list(0);
        idleUntil(() -> scrolledTo(rv, "本周推荐") != null);
        View title = scrolledTo(rv, "本周推荐");
        // The first book row of the section is the adapter position right after its title.
        int first = rv.getChildAdapterPosition(title) + 1;
        assertNotNull(withText((ViewGroup) rv.findViewHolderForAdapterPosition(first).itemView, "星河远航"));
        title.findViewById(R.id.mClickStubView).performClick();
        // Lets the posted refresh run for 100 ms before the same position is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the section's three books turn on: the third comes first
        assertNotNull(withText((ViewGroup) rv.findViewHolderForAdapterPosition(first).itemView, "长街灯火"));
    }

    @Test
    public void theFeaturedPageSavedLastShowsOffline() throws Exception {
        // The first online load of the featured page is what gets saved. setUp removed any earlier
        // copy, so the offline screen can only show this load.
        RecyclerView rv = list(0);
        idleUntil(() -> scrolledTo(rv, "星河远航") != null);
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second MainActivity has to build its featured page from the
        // saved copy.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        offline.findViewById(R.id.mShuchengTabView).performClick();
        RecyclerView saved = list(offline.findViewById(R.id.mScViewPager), 0);
        idleUntil(() -> scrolledTo(saved, "星河远航") != null);
    }
}

/*
 * Tests the search page against the stub server: hot words, suggestions while typing, results, the
 * empty state and history. setUp clears the stored history, puts the app in touch mode and builds
 * a fresh SearchActivity before each test. The text helper lays out a list at a fixed size so that
 * rows get bound, and searchFor types a query, waits for its suggestion and presses the IME search
 * action. The results list shows suggestion rows while the user types and book rows after a
 * search, so tests check different view ids on it.
 */
package com.midero.novel.page.search;

import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.page.detail.BookDetailActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search page against the stub server: hot words, suggestions, results, history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchActivity search;
    private EditText input;
    private RecyclerView results;

    @Before
    public void setUp() {
        StubServerHolder.get();
        // Without this, history saved by an earlier test would appear in the history assertions.
        AppPrefs.clearSearchHistory();
        // a user taps the box: in touch mode a cleared focus does not come back to it
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        input = search.findViewById(R.id.et_search_content);
        results = search.findViewById(R.id.rv_rst);
    }

    /** The text of a row's view, or null while the row is not there. */
    private static String text(RecyclerView list, int position, int id) {
        // The list is measured and laid out at 1080×1920 on every call, so rows have view holders
        // before they are looked up; without this, findViewHolderForAdapterPosition can return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        TextView view = row == null ? null : row.itemView.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Types a query, waits for its suggestion when one is expected, and presses search. */
    private void searchFor(String query, String suggestion) throws Exception {
        input.setText(query);
        // Waiting for the suggestion first makes sure the typed text has been handled before the
        // search is pressed; with a null suggestion the search runs at once.
        if (suggestion != null) idleUntil(() -> suggestion.equals(text(results, 0, R.id.tv_auto_complete)));
        // Pressing the IME search action runs the search and records the query in history.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void hotWordsFromTheServerAreShown() throws Exception {
        RecyclerView hot = search.findViewById(R.id.rv_hit);
        idleUntil(() -> "迷雾古镇".equals(text(hot, 4, R.id.tv_search)));
        // Rows 1 to 4 hold hot words, and the count of five includes row 0.
        assertEquals("星河远航", text(hot, 1, R.id.tv_search));
        assertEquals("雪落无声", text(hot, 2, R.id.tv_search));
        assertEquals("风起南山", text(hot, 3, R.id.tv_search));
        assertEquals(5, hot.getAdapter().getItemCount());
        // history rows under the hot words show their keywords
        ((SearchAdapter) hot.getAdapter()).setHistory(Arrays.asList("古镇"));
        // After the five rows, a history keyword first appears at position 6.
        assertEquals("古镇", text(hot, 6, R.id.tv_search));

        // Searching "苏晴" suggests "青山夜雨" and lists "月下书生" in the second result row.
        searchFor("苏晴", "青山夜雨");
        idleUntil(() -> "月下书生".equals(text(results, 1, R.id.mRstBookTitleTv)));
        // Clicking the hot word at position 2 runs a search for "雪落无声", which replaces the earlier
        // results with exactly one book.
        hot.findViewHolderForAdapterPosition(2).itemView.performClick();
        idleUntil(() -> "雪落无声".equals(text(results, 0, R.id.mDetailRstBookTitleTv)));
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void typingPartOfANameSuggestsTheBook() throws Exception {
        input.setText("南山");
        idleUntil(() -> "风起南山".equals(text(results, 0, R.id.tv_auto_complete)));
        // A suggestion makes the results area visible, with that suggestion as its only row.
        assertEquals(View.VISIBLE, search.findViewById(R.id.rll_rst).getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void searchingShowsTheMatchingBookOrTheEmptyState() throws Exception {
        searchFor("星河", "星河远航");
        idleUntil(() -> "星河远航".equals(text(results, 0, R.id.mDetailRstBookTitleTv)));
        assertEquals(1, results.getAdapter().getItemCount());
        // The no-data view stays hidden while there is a match.
        assertEquals(View.GONE, search.findViewById(R.id.view_no_data).getVisibility());

        // No suggestion is expected for a query that matches nothing, so the search is pressed
        // right away.
        searchFor("无此书", null);
        idleUntil(() -> search.findViewById(R.id.view_no_data).getVisibility() == View.VISIBLE);
        // the earlier results are hidden, not left behind the no-data view
        assertEquals(View.GONE, search.findViewById(R.id.rll_rst).getVisibility());
    }

    @Test
    public void historyIsKeptAndItsClearButtonEmptiesIt() throws Exception {
        searchFor("星河", "星河远航");
        idleUntil(() -> "星河远航".equals(text(results, 0, R.id.mDetailRstBookTitleTv)));
        // The second search is not awaited: history is recorded when search is pressed.
        searchFor("古镇", "迷雾古镇");
        // History lists the newest query first, and the tag row follows the same order.
        assertEquals(Arrays.asList("古镇", "星河"), AppPrefs.getSearchHistory());
        View tags = search.findViewById(R.id.flowlayout);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals("古镇", ((TextView) ((ViewGroup) tags).getChildAt(0)).getText().toString());
        search.findViewById(R.id.iv_clear_histroy).performClick();
        // One click on the clear button empties the stored list.
        assertTrue(AppPrefs.getSearchHistory().isEmpty());
        assertEquals(View.GONE, tags.getVisibility());
        // Both the tag row and its heading are hidden once history is empty.
        assertEquals(View.GONE, search.findViewById(R.id.rl_flowtop).getVisibility());
    }

    @Test
    public void aResultOpensTheBookDetails() throws Exception {
        searchFor("星河", "星河远航");
        idleUntil(() -> "星河远航".equals(text(results, 0, R.id.mDetailRstBookTitleTv)));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail page is started with the result's book id, which is 1 for "星河远航", under the
        // extra key "BOOK_ID".
        assertEquals(1, next.getIntExtra("BOOK_ID", 0));
    }
}

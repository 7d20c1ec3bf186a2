/*
 * Checks three parts of the shell, each on its own, under Robolectric: a ContentView's lifecycle
 * hooks, a TabView built from attributes, and the links UrlRouter dispatches. The lifecycle and
 * tab tests each build a plain Activity only to serve as a context. The routed helper builds a new
 * activity for every link, so the next started intent it reads can only come from that link.
 */
package com.midero.novel.page.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.cache.UrlRouter;
import com.midero.novel.page.booklistdetail.BookListDetailActivity;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.main.view.ContentView;
import com.midero.novel.page.main.view.TabView;
import com.midero.novel.page.myaccount.recharge.RechargeActivity;
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pieces of the shell on their own: a page's lifecycle, a tab, the activity list and the link router. */
@RunWith(RobolectricTestRunner.class)
public class ShellPartsTest {

    /** A page that records its lifecycle. */
    static class RecordingPage extends ContentView {
        /**
         * Holds the hook names in the order they ran. The lifecycle test compares the whole list,
         * so an extra or reordered call fails it.
         */
        final List<String> calls = new ArrayList<>();

        RecordingPage(Context context) {
            super(context);
        }

        @Override protected void onCreate() { calls.add("create"); }
        @Override protected void onShow() { calls.add("show"); }
        @Override protected void onDismiss() { calls.add("dismiss"); }
        @Override protected void onDestory() { calls.add("destroy"); }
        @Override public String getPageName() { return "测试页"; }
        /**
         * Recorded as well, because the expected sequence shows the status bar being set up before
         * every onShow, not only on the first show.
         */
        @Override public void initStatusBar() { calls.add("statusBar"); }
    }

    @Test
    public void aPageIsCreatedOnceAndShownEachTimeItIsAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        RecordingPage page = new RecordingPage(activity);

        page.show(container);
        // A second show into the same container adds no calls: the expected list has a single
        // create, statusBar, show before the dismiss.
        page.show(container);
        assertSame(container, page.getParent());
        page.dismiss();
        assertNull(page.getParent());
        // This reattach yields statusBar and show again but no second create. Traced in full: show
        // gives create, statusBar, show; the repeat adds nothing; dismiss gives dismiss and clears
        // the parent; show gives statusBar, show; destroy gives destroy.
        page.show(container);
        page.destroy();
        assertEquals(java.util.Arrays.asList("create", "statusBar", "show", "dismiss", "statusBar", "show", "destroy"), page.calls);
    }

    @Test
    public void aTabTakesItsTitleAndIconFromXmlAndShowsTheCheckedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // References resources the way a layout's XML would, so the tab has to resolve the @string
        // and @drawable references itself.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabViewTitle, "@string/tab_shujia")
                .addAttribute(R.attr.tabViewIcon, "@drawable/ic_tab_shujia")
                .build();
        TabView tab = new TabView(activity, attrs);
        TextView title = tab.findViewById(R.id.tv_tab);
        ImageView icon = tab.findViewById(R.id.iv_tab);
        // The string resource's text, which means the title was resolved from the reference and
        // not copied as the raw "@string/..." value.
        assertEquals("书架", title.getText().toString());
        assertNotNull(icon.getDrawable());
        assertFalse(tab.isSelected());

        tab.setChecked(true);
        assertTrue(tab.isSelected());
        assertTrue(icon.isSelected());
        // The checked title colour. Unchecking at the next step must restore the other colour, so
        // the state can be toggled both ways.
        assertEquals(Color.parseColor("#5297f7"), title.getCurrentTextColor());
        tab.setChecked(false);
        assertFalse(tab.isSelected());
        assertEquals(Color.parseColor("#9e9eae"), title.getCurrentTextColor());
    }

    /**
     * Returns the target class name for an explicit intent, "action data" for an implicit one, and
     * null when the router starts nothing.
     */
    private static String routed(String link) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.INSTANCE.handle(activity, link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksOpenTheirScreens() {
        assertEquals(BookDetailActivity.class.getName(), routed("qt://book/12"));
        // Surrounding spaces and an upper-case scheme and host must still reach the book page.
        assertEquals(BookDetailActivity.class.getName(), routed("  QT://Book/12 "));
        assertEquals(BookListDetailActivity.class.getName(), routed("qt://booklist/3"));
        assertEquals(TopicDetailActivity.class.getName(), routed("qt://topic/5?show_type=2"));
        assertEquals(RechargeActivity.class.getName(), routed("qt://recharge"));
        // a web page opens as given, its case kept
        assertEquals(Intent.ACTION_VIEW + " http://example.com/Page?id=AbC", routed("http://example.com/Page?id=AbC"));
        // Each of these must start nothing: an empty id, an id of 99999999999 (larger than
        // Integer.MAX_VALUE, 2147483647), an unknown scheme, and null.
        assertNull(routed("qt://book/"));
        assertNull(routed("qt://book/99999999999"));
        assertNull(routed("ftp://example.com"));
        assertNull(routed(null));
    }
}

package com.midero.novel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.cache.AppPrefs;
import com.midero.novel.page.read.view.readview.BaseReadView;
import com.midero.novel.utils.PrefsProvider;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The prefs the screen tests start from, opening and closing their screens, and finding their views. */
public class Screens {

    /**
     * The prefs outlive one test's application: a returning user (first launch done, boys' books)
     * with no book open, no push waiting and no daily member offer, as the main screen's tests start.
     */
    public static void returningUser() {
        // Cleared and committed synchronously, so the next test's application reads only the
        // values set below.
        PrefsProvider.secondaryPrefs.getPrefs().edit().clear().commit();
        PrefsProvider.mainCache.getPrefs().edit().clear().commit();
        AppPrefs.markOpenFirstTimeDone();
        AppPrefs.setCateSex(1);
        AppPrefs.setDuringReadBook(null);
        // An empty message means no push is waiting.
        AppPrefs.setJpushMsg("");
        AppPrefs.setCanOpenSvip(false);
    }

    /** Closes the screens, which stay registered with EventBus until destroyed. */
    public static void destroy(List<ActivityController<?>> controllers) {
        // Each screen is closed on its own, so one that fails does not keep the rest registered.
        for (ActivityController<?> c : controllers) {
            try {
                // Closes the screens, which stay registered with EventBus until destroyed.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The activity that from just started, created and resumed. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // Fails with a NullPointerException when from started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list's row at position, the list laid out on a 1080 x 1920 screen. */
    public static View row(RecyclerView list, int position) {
        // Laid out so view holders exist; a position off screen has none and throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The child of group (a list's row) that is or holds a TextView with the text; null if none. */
    public static View withText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Returns the direct child, i.e. the row, not the TextView inside it.
            if (holds(group.getChildAt(i), text)) return group.getChildAt(i);
        }
        return null;
    }

    /** withText, scrolling the list down until the row shows. */
    public static View scrolledTo(RecyclerView list, String text) {
        // At most 50 steps of 200 px, 10000 px in all; stops early at the bottom and gives null if
        // the row never shows.
        for (int step = 0; step < 50; step++) {
            View found = withText(list, text);
            if (found != null || !list.canScrollVertically(1)) return found;
            list.scrollBy(0, 200);
            // Lets the scroll's binding run before the next look.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** scrolledTo from the top of the list, for a row that a late answer may have put above it. */
    public static View fromTop(RecyclerView list, String text) {
        // Rows above the current scroll position are otherwise never searched, as scrolledTo only
        // goes down.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return scrolledTo(list, text);
    }

    private static boolean holds(View view, String text) {
        // Exact text match, searched depth-first.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The read view on the screen under view. */
    public static BaseReadView readView(View view) {
        // The first found depth-first; null when there is none.
        if (view instanceof BaseReadView) return (BaseReadView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BaseReadView found = readView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

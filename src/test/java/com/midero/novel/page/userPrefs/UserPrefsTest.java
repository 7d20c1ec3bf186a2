/*
 * Robolectric tests of UserPrefsActivity. In sex-only mode, used on first launch, choosing a sex
 * stores it and finishes, and skipping finishes without changing it. For a guest, choosing a sex
 * also finishes at once. A logged-in user goes on to a category page that needs at least one pick;
 * the saved picks are kept by the server and come back selected. setUp logs out and resets the sex
 * so every test starts from the same state.
 */
package com.midero.novel.page.userPrefs;

import static com.midero.novel.Screens.row;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.manager.UserManager;
import com.midero.novel.stub.StubServer;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reading preferences: the sex on first launch, and the categories of a logged-in user against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        UserManager.INSTANCE.logout();
        // Resetting to -1 means the sex read later is the one this test's clicks stored.
        AppPrefs.setCateSex(-1);
    }

    private static UserPrefsActivity open(boolean onlySetSex) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserPrefsActivity.start(caller, onlySetSex);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(UserPrefsActivity.class, intent).setup().get();
    }

    @Test
    public void onFirstLaunchOnlyTheSexIsAskedAndItCanBeSkipped() {
        UserPrefsActivity prefs = open(true);
        assertEquals("跳过", ((TextView) prefs.findViewById(R.id.tv_title_right)).getText().toString());
        prefs.findViewById(R.id.mSexSelectGirlView).performClick();
        // The girl option stores 2; the boy option stores 1.
        assertEquals(2, AppPrefs.getCateSex());
        assertTrue(prefs.isFinishing());

        UserPrefsActivity skipped = open(true);
        skipped.findViewById(R.id.tv_title_right).performClick();
        assertTrue(skipped.isFinishing());
        // Skipping leaves the 2 chosen earlier in this test unchanged.
        assertEquals(2, AppPrefs.getCateSex());
    }

    @Test
    public void aGuestChoosingASexIsDoneAtOnce() {
        UserPrefsActivity prefs = open(false);
        prefs.findViewById(R.id.mSexSelectBoyView).performClick();
        assertEquals(1, AppPrefs.getCateSex());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void aUserPicksCategoriesThatTheServerKeeps() throws Exception {
        // The user id is kept to ask the server which categories it saved for this user.
        long userId = login("13900000201").user_id;
        UserPrefsActivity prefs = open(false);
        prefs.findViewById(R.id.mSexSelectGirlView).performClick();
        assertEquals(2, AppPrefs.getCateSex());
        View cates = prefs.findViewById(R.id.mCateContainer);
        idleUntil(() -> cates.getVisibility() == View.VISIBLE);
        // For a logged-in user the sex page is replaced by the category page instead of finishing.
        assertEquals(View.GONE, prefs.findViewById(R.id.mSexContainer).getVisibility());
        assertEquals("去书架", ((TextView) prefs.findViewById(R.id.tv_title_right)).getText().toString());

        RecyclerView list = prefs.findViewById(R.id.mCateSelectRv);
        assertEquals(2, list.getAdapter().getItemCount());
        prefs.findViewById(R.id.mSavePrefsBtn).performClick();
        // With no category picked, saving only shows a toast and the page stays open.
        assertEquals("请选择至少一个分类", ShadowToast.getTextOfLatestToast());

        View first = row(list, 0);
        assertEquals("言情", ((TextView) first.findViewById(R.id.tv_cate_name)).getText().toString());
        first.performClick();
        prefs.findViewById(R.id.mSavePrefsBtn).performClick();
        idleUntil(prefs::isFinishing);
        // The first category, 言情, is id 3 on the server, so the saved set is exactly {3}.
        assertEquals(new HashSet<>(Collections.singletonList(3)), server.preferredCates(userId));

        // back on the category page, the saved one starts selected; back goes to the sex page
        UserPrefsActivity again = open(false);
        again.findViewById(R.id.mSexSelectGirlView).performClick();
        idleUntil(() -> again.findViewById(R.id.mCateContainer).getVisibility() == View.VISIBLE);
        RecyclerView list2 = again.findViewById(R.id.mCateSelectRv);
        assertTrue(row(list2, 0).findViewById(R.id.tv_cate_name).isSelected());
        assertFalse(row(list2, 1).findViewById(R.id.tv_cate_name).isSelected());
        // From the category page, back returns to the sex page instead of finishing.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.mSexContainer).getVisibility());
    }
}

/*
 * Drives the font-settings and flip-mode screens in Robolectric and checks what a click on a row
 * does. The font test follows one row from its not-downloaded label, through the service intent
 * the click starts, to a font file on disk. It then clicks the row again to make that font
 * current. The flip test clicks one row and checks the stored style and the row's radio button.
 * Both tests read rows through a helper that idles the main looper before it looks up a view
 * holder.
 */
package com.midero.novel.page.fontsettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.FontManager;
import com.midero.novel.page.readflipmodeselect.FlipModeActivity;
import com.midero.novel.service.DownloadFontService;
import com.midero.novel.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's font and page-turn settings screens; the font comes from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FontAndFlipSettingsTest {

    @Before
    public void setUp() {
        // Called only for its side effect; the returned server is not kept.
        StubServerHolder.get();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Idling first lets pending main-thread work run before the holder is looked up, such as
        // adapter updates posted after a click or a finished download. Without it,
        // findViewHolderForAdapterPosition can return null or a stale row.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String state(RecyclerView list, int position) {
        // Assumes the row is bound; a null holder ends in a NullPointerException.
        return ((TextView) row(list, position).itemView.findViewById(R.id.tv_font_state)).getText().toString();
    }

    @Test
    public void aFontDownloadsFromTheServerAndBecomesTheReadersFont() throws Exception {
        FontSettingsActivity screen = Robolectric.buildActivity(FontSettingsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_font);
        // the third row, 方正喵呜体, is not on the device yet
        assertFalse(FileUtils.getFontFile(FontManager.INSTANCE.getMIAOWU()).exists());
        assertEquals("下载", state(list, 2));
        // the app's start (InitializeService) is not what this test runs
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row(list, 2).itemView.performClick();

        // After the clear, the first started service must be the one the row click asked for.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadFontService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and its
        // start command is invoked directly, with flags 0 and start id 1.
        Robolectric.buildService(DownloadFontService.class, intent).create().startCommand(0, 1);
        // The download completes off the test thread. The loop polls every 5 ms, idles the looper
        // each turn so posted callbacks can update the row, and fails after 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!FileUtils.getFontFile(FontManager.INSTANCE.getMIAOWU()).exists()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // More than 100000 bytes rules out an empty or truncated file.
        assertTrue(FileUtils.getFontFile(FontManager.INSTANCE.getMIAOWU()).length() > 100000);
        assertEquals("已下载", state(list, 2));

        // On a downloaded row, a second click selects the font instead of downloading it again.
        row(list, 2).itemView.performClick();
        assertEquals(FontManager.INSTANCE.getMIAOWU(), FontManager.INSTANCE.getCurrentFont());
        assertEquals("使用中", state(list, 2));
    }

    @Test
    public void theThirdModeBecomesTheFlipStyle() {
        FlipModeActivity screen = Robolectric.buildActivity(FlipModeActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_flip);
        row(list, 2).itemView.performClick();
        // Row position 2 is expected to store style 3, so positions count from 0 and styles from
        // 1.
        assertEquals(3, AppPrefs.getFlipStyle());
        assertTrue(((android.widget.RadioButton) row(list, 2).itemView.findViewById(R.id.rb_flip)).isChecked());
    }
}

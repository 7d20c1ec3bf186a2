/*
 * Checks that time spent in the reader adds up on the server, shows on the shelf header and counts
 * toward this week's reading-time tasks. The single test logs in and sets preferences before
 * MainActivity is built. It then waits for the server total, follows the header click into
 * ReadTimeActivity and claims a task. Each wait polls the stub server or the views with idleUntil
 * rather than assuming the calls finish at once.
 */
package com.midero.novel.page.readtimeweek;

import static com.midero.novel.Screens.row;
import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.cache.AppConfig;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.page.main.MainActivity;
import com.midero.novel.stub.StubServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The minutes read this week: on the shelf's header, and the week's reading-time tasks they reach. */
@RunWith(RobolectricTestRunner.class)
public class ReadTimeTest {

    @Test
    public void minutesReadShowOnTheShelfAndReachTheWeeksTasks() throws Exception {
        StubServer server = StubServerHolder.get();
        String mobile = "13900001511";
        // The reading time and the tickets are read and written for the account logged in here.
        login(mobile);
        AppPrefs.markOpenFirstTimeDone();
        AppPrefs.setCateSex(1);
        AppPrefs.setCanOpenSvip(false);
        // 65 minutes in the reader, reported as it does on leaving
        AppConfig.INSTANCE.saveReadTime(65 * 60 * 1000L);
        // The server keeps seconds. Posting zero reads back the stored total, polled until it
        // reaches 65 × 60 = 3900.
        idleUntil(() -> await(NovelApi.getInstance().saveReadTimeLen(0)).rows.timelen == 65 * 60);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View shelf = main.get().getWindow().getDecorView();
        // The header shows whole minutes: 3900 seconds appear as "65".
        idleUntil(() -> shelf.findViewById(R.id.mReadTimeTv) != null && "65".equals(text(shelf, R.id.mReadTimeTv)));
        shelf.findViewById(R.id.conReadTime).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The click hands the minutes to the next activity as the readtime extra, and the week
        // page is built from that same intent.
        assertEquals(65, intent.getIntExtra("readtime", 0));
        ReadTimeActivity week = Robolectric.buildActivity(ReadTimeActivity.class, intent).setup().get();
        // The shelf activity is taken down once the week page exists, so only the week page runs
        // from here on.
        main.pause().stop().destroy();

        RecyclerView tasks = week.findViewById(R.id.mReadWeekRc);
        // The week page lists four reading-time tasks once the server answers.
        idleUntil(() -> tasks.getAdapter().getItemCount() == 4);
        assertEquals("本周阅读60分钟", text(row(tasks, 0), R.id.tv_task_title));
        // At 65 minutes the first task ("read 60 minutes this week") is reached, but the second
        // row is still marked not done.
        assertEquals("未完成", text(row(tasks, 1), R.id.tv_task_state));
        row(tasks, 0).findViewById(R.id.tv_task_state).performClick();
        // Clicking the first task's state claims it, and the row then reads "已领取" (claimed).
        idleUntil(() -> "已领取".equals(text(row(tasks, 0), R.id.tv_task_state)));
        // Claiming adds a ticket on the server, and the newest ticket carries the task's title as
        // its type name.
        assertEquals("本周阅读60分钟", await(NovelApi.getInstance().getTicketList(0, 1)).rows.get(0).type_name);
    }
}

/*
 * Checks the sign-in calendar screen for a fresh user in each test. setUp logs in a new mobile
 * number; open() launches the screen as the shelf would and waits for the month title; cell() lays
 * out the grid to read one day's cell. The grid position of a date is computed from the current
 * date, so the tests follow whatever month they run in. After signing in with the button or making
 * up day one through the confirmation dialog, each test checks the screen's counters and the
 * server's state through the API.
 */
package com.midero.novel.page.calendarsign;

import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.stub.StubServer;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in calendar as the shelf opens it, on a new user's month from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSignTest {
    /**
     * Counts logins across the class's tests so that each test gets a new number, for example
     * "1371000" + "0001" = "13710000001".
     */
    private static int users;
    /**
     * Read once per test instance. firstDay and every cell position are derived from it, so they
     * agree even if the date changes mid-run.
     */
    private final LocalDate today = LocalDate.now();
    // the grid: seven weekday labels, the blank cells before the 1st (weeks start on Sunday), the days
    private final int firstDay = 7 + today.withDayOfMonth(1).getDayOfWeek().getValue() % 7;

    @Before
    public void setUp() {
        StubServer server = StubServerHolder.get();
        String mobile = "1371000" + String.format("%04d", ++users);
        login(mobile);
    }

    private CalendarSignActivity open() throws Exception {
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarSignActivity.Companion.invoke(shelf);
        // The calendar is built from the intent the shelf activity recorded, as the real launch
        // would pass it.
        CalendarSignActivity calendar = Robolectric.buildActivity(CalendarSignActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        // Advancing the looper clock by 100 ms lets the screen's delayed steps run before the wait
        // for the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idleUntil(() -> text(calendar, R.id.mMouthDateTv).length() > 0);
        return calendar;
    }

    private static TextView cell(Activity a, int position) {
        RecyclerView grid = a.findViewById(R.id.mSignListRc);
        // Without a fixed measure and layout no view holders exist, and
        // findViewHolderForAdapterPosition would return null for the cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mMouthItemTv);
    }

    @Test
    public void theMonthShowsAndTheButtonSignsTodayIn() throws Exception {
        CalendarSignActivity calendar = open();
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月", text(calendar, R.id.mMouthDateTv));
        // Example: a month whose 1st is a Wednesday (getValue 3) gives firstDay 7 + 3 = 10, so the
        // 15th sits at 10 + 15 − 1 = 24. A month starting on Sunday gives 7 + 7 % 7 = 7.
        int todayCell = firstDay + today.getDayOfMonth() - 1;
        assertEquals("今", cell(calendar, todayCell).getText().toString());

        calendar.findViewById(R.id.mSignTv).performClick();
        idleUntil(() -> "已签到".equals(text(calendar, R.id.mSignTv)));
        // Once signed, the day cell shows a single space instead of 今.
        assertEquals(" ", cell(calendar, todayCell).getText().toString());
        assertEquals("1", text(calendar, R.id.mSignNumTv));
        assertEquals("10", text(calendar, R.id.mBookTokenNumTv));
        assertEquals(1, await(NovelApi.getInstance().getCheckState()).rows.status);
    }

    @Test
    public void aMissedDayIsMadeUpOnceFromTheBalance() throws Exception {
        // On the 1st no earlier day exists to make up, so the test is skipped.
        assumeTrue("no day of this month has gone by", today.getDayOfMonth() > 1);
        CalendarSignActivity calendar = open();
        TextView dayOne = cell(calendar, firstDay);
        assertEquals("补", dayOne.getText().toString());
        ((View) dayOne.getParent()).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof CalendarSignDialog);
        confirm.findViewById(R.id.tv_sign_confirm).performClick();
        idleUntil(() -> "1".equals(text(calendar, R.id.mSignNumTv)));
        assertEquals(" ", cell(calendar, firstDay).getText().toString());
        // Making up day one does not sign today, so the button still offers 签到.
        assertEquals("签到", text(calendar, R.id.mSignTv));
        // the signed cell, recycled for today (unsigned), drops the signed background
        RecyclerView grid = calendar.findViewById(R.id.mSignListRc);
        RecyclerView.ViewHolder held = grid.findViewHolderForAdapterPosition(firstDay);
        // The holder that shows the signed day one is rebound to today's position, as recycling
        // would do. The signed background must not carry over to the unsigned day.
        grid.getAdapter().bindViewHolder(held, firstDay + today.getDayOfMonth() - 1);
        TextView reused = held.itemView.findViewById(R.id.mMouthItemTv);
        assertEquals("今", reused.getText().toString());
        assertNull(reused.getBackground());

        // The make-up is paid from the balance, which the server then reports as 80.
        assertEquals("80", await(NovelApi.getInstance().getAccount()).rows.bookcoins);
        // A second make-up of the same day is refused with code 201.
        assertEquals(201, await(NovelApi.getInstance().repairSign(1)).code);
    }
}

/*
 * Builds an AlertDialog of NumberPicker wheels for year, month and day, plus hour and minute when
 * showTime is on, starting from the given time clamped into [start, end]. On OK, the handler
 * builds a Calendar from the wheel values, clamps it again and sends the formatted string to the
 * listener. All input strings go through parse, which tries the full pattern, then a date alone,
 * and falls back to the current time. setLoopEnabled must come before show, because picker reads
 * loop while each wheel is built.
 */
package com.midero.novel.commonViews;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.midero.novel.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date (and optionally a time) between a start and an end given as "yyyy-MM-dd HH:mm";
 * the listener gets the choice in that same form.
 */
public class CustomDatePicker {

    public interface DateSelectListener {
        void onDateSelected(String time);
    }

    /**
     * Used both to parse input and to format the result, so the listener gets strings in the same
     * form the constructor and show accept.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final Context context;
    private final DateSelectListener listener;
    /**
     * Both bounds are inclusive: clamp moves only times strictly before start or strictly after
     * end.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private boolean showTime = true;
    private boolean loop = false;

    public CustomDatePicker(Context context, DateSelectListener listener, String startTime, String endTime) {
        this.context = context;
        this.listener = listener;
        // An unparseable bound becomes the current time through parse.
        start.setTime(parse(startTime));
        end.setTime(parse(endTime));
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setLoopEnabled(boolean loop) {
        this.loop = loop;
    }

    /** Opens the picker at the given time, kept within the range. */
    public void show(String time) {
        Calendar at = Calendar.getInstance();
        at.setTime(parse(time));
        clamp(at);
        // Only the year wheel is limited to the range. Month and day wheels offer their full
        // spans, so a date outside [start, end] can be dialed; clamp corrects it on OK.
        final NumberPicker year = picker(start.get(Calendar.YEAR), end.get(Calendar.YEAR), at.get(Calendar.YEAR));
        final NumberPicker month = picker(1, 12, at.get(Calendar.MONTH) + 1);
        // Always 1 to 31; shorter months are handled when OK builds the date.
        final NumberPicker day = picker(1, 31, at.get(Calendar.DAY_OF_MONTH));
        final NumberPicker hour = picker(0, 23, at.get(Calendar.HOUR_OF_DAY));
        final NumberPicker minute = picker(0, 59, at.get(Calendar.MINUTE));
        LinearLayout row = new LinearLayout(context);
        row.addView(year);
        row.addView(month);
        row.addView(day);
        if (showTime) {
            row.addView(hour);
            row.addView(minute);
        }
        new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Calendar chosen = Calendar.getInstance();
                    // clear zeroes every field, so seconds and milliseconds are 0, and the time is
                    // 00:00 when showTime is off.
                    chosen.clear();
                    chosen.set(Calendar.YEAR, year.getValue());
                    // The month is set before the day so that getActualMaximum measures the chosen
                    // month. Example: February 2023 has 28 days, so a dialed 31 becomes 28.
                    chosen.set(Calendar.MONTH, month.getValue() - 1);
                    // a day past the month's end falls back to its last day
                    chosen.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), chosen.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    if (showTime) {
                        chosen.set(Calendar.HOUR_OF_DAY, hour.getValue());
                        chosen.set(Calendar.MINUTE, minute.getValue());
                    }
                    // Needed because the month and day wheels are not bounded. Example: with start
                    // 2020-03-10 08:00, a dialed 2020-01-05 becomes exactly start's time.
                    clamp(chosen);
                    listener.onDateSelected(format.format(chosen.getTime()));
                })
                .show();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // With loop false, scrolling stops at min and max instead of wrapping around.
        picker.setWrapSelectorWheel(loop);
        // Width 0 with weight 1 shares the row equally among the wheels present, three or five.
        picker.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Blocks focus on the picker's inner text field, so values change only by scrolling.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private void clamp(Calendar c) {
        if (c.before(start)) c.setTime(start.getTime());
        if (c.after(end)) c.setTime(end.getTime());
    }

    /** The time as given, or a date alone (a birthday on record), else now. */
    private Date parse(String time) {
        try {
            return format.parse(time);
        } catch (ParseException e) {
            try {
                // A date-only string parses to midnight of that day.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(time);
            } catch (ParseException e1) {
                // Input in neither form falls back to the current time.
                return new Date();
            }
        }
    }
}

package com.midero.novel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Countdown and update-time texts. Times are in seconds, as the server sends them.
 */
public class CountdownUtil {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Splits a remaining time into {days, hours, minutes, seconds}, e.g. 90061 gives {1, 1, 1, 1}.
     * A negative time counts as 0.
     */
    public static int[] splitSeconds(long seconds) {
        long s = Math.max(0, seconds);
        return new int[]{(int) (s / DAY), (int) (s % DAY / HOUR), (int) (s % HOUR / MINUTE), (int) (s % MINUTE)};
    }

    /**
     * How long ago an epoch time in seconds was: "刚刚", "5分钟前", "3小时前", "2天前", and the date
     * itself from 30 days on.
     */
    public static String formatTime(long epochSeconds) {
        long ago = System.currentTimeMillis() / 1000 - epochSeconds;
        if (ago < MINUTE) {
            return "刚刚";
        } else if (ago < HOUR) {
            return ago / MINUTE + "分钟前";
        } else if (ago < DAY) {
            return ago / HOUR + "小时前";
        } else if (ago < 30 * DAY) {
            return ago / DAY + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(epochSeconds * 1000));
    }
}

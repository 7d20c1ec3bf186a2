/*
 * Converts between dp and px and reads the screen size from the application's display metrics, and
 * sets the keep-on flag and brightness of an activity's window.
 */
package com.midero.novel.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.midero.novel.XsApp;

public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return XsApp.getInstance().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 16 dp at density 3 gives 48 px, and 10.4 dp at density 1.5
        // gives 15.6, rounded to 16 px.
        return Math.round(dp * metrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / metrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Sets the window's brightness, 0 to 100.
     */
    public static void setBrightness(int brightness, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamps to 1..100 and then scales to 0.01..1.0, so 0 becomes 0.01 and 150 becomes 1.0.
        lp.screenBrightness = Math.max(1, Math.min(100, brightness)) / 100f;
        activity.getWindow().setAttributes(lp);
    }
}

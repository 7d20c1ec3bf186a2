/*
 * Turns the six reading-theme ids, 0 to 5, into view backgrounds, image content, color ints and
 * small bitmaps. When the caller asks for the night filter, each apply and bitmap path first
 * checks AppPrefs.isNightMode and uses the night color instead of the theme. THEME_CUSTOM always
 * reads its color from ReadSettings, and THEME_LEATHER uses a drawable or a fixed literal color.
 * The other ids map to color resources. Invalid ids make the apply methods do nothing.
 */
package com.midero.novel.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;

import com.midero.novel.R;
import com.midero.novel.XsApp;
import com.midero.novel.bean.support.ReadTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for theme-related operations such as applying themes to backgrounds and images.
 */
public class ThemeUtils {

    /**
     * White theme identifier.
     */
    public static final int THEME_WHITE = 0;

    /**
     * Yellow theme identifier.
     */
    public static final int THEME_YELLOW = 1;

    /**
     * Green theme identifier.
     */
    public static final int THEME_GREEN = 2;

    /**
     * Leather theme identifier.
     */
    public static final int THEME_LEATHER = 3;

    /**
     * Gray theme identifier.
     */
    public static final int THEME_GRAY = 4;

    /**
     * Custom theme identifier.
     */
    public static final int THEME_CUSTOM = 5;   //自定义背景

    /**
     * Decode options preferring RGB_565, which stores 2 bytes per pixel with no alpha instead of 4
     * for ARGB_8888.
     */
    public static final BitmapFactory.Options DECODE_OPTIONS = new BitmapFactory.Options();

    static {
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Applies the background matching the requested theme to the given view.
     */
    public static void applyThemeBackground(View view, int theme, boolean applyNightFilter) {
        // A null view or an unknown id returns before the view is touched, so the view keeps its
        // previous background.
        if (view == null) {
            return;
        }
        if (!isValidTheme(theme)) {
            return;
        }
        // Night mode overrides every theme, but only when the caller asks for the filter.
        if (applyNightFilter && AppPrefs.isNightMode()) {
            view.setBackgroundResource(R.color.read_theme_night);
            return;
        }
        if (theme == THEME_CUSTOM) {
            view.setBackgroundColor(ReadSettings.getInstance().getCustomColor());
        } else {
            // For THEME_LEATHER this resolves to the leather drawable, since getThemeColorRes has
            // no case for it.
            view.setBackgroundResource(getThemeColorRes(theme));
        }
    }

    /**
     * Applies the theme image to the given {@link ImageView}.
     */
    public static void applyThemeImage(ImageView imageView, int theme, boolean applyNightFilter) {
        // Guards run in the same order as in applyThemeBackground: null, then id, then night, then
        // custom.
        if (imageView == null) {
            return;
        }
        if (!isValidTheme(theme)) {
            return;
        }
        if (applyNightFilter && AppPrefs.isNightMode()) {
            imageView.setImageResource(R.color.read_theme_night);
            return;
        }
        if (theme == THEME_CUSTOM) {
            imageView.setImageDrawable(new ColorDrawable(ReadSettings.getInstance().getCustomColor()));
        } else {
            // Night was already handled above, so the bitmap shown here is the theme's own color
            // or the leather image.
            imageView.setImageBitmap(createThemeBitmap(theme, applyNightFilter));
        }
    }

    /**
     * Returns the color int value of the currently configured reading theme.
     */
    @ColorInt
    public static int getCurrentThemeColor() {
        // The stored id is not checked for validity, so unknown ids fall to the default branch.
        int theme = ReadSettings.getInstance().getThemeId();
        int colorId;
        // Only white, green and gray get their own resource; yellow, leather, custom and any other
        // id resolve to yellow first. Example: id 5 resolves to yellow, then the custom color
        // replaces it below.
        switch (theme) {
            case THEME_WHITE:
                colorId = R.color.read_theme_white;
                break;
            case THEME_GREEN:
                colorId = R.color.read_theme_green;
                break;
            case THEME_GRAY:
                colorId = R.color.read_theme_gray;
                break;
            default:
                colorId = R.color.read_theme_yellow;
                break;
        }
        // Resolved with the application's resources and theme, not an activity's.
        int color = ResourcesCompat.getColor(XsApp.getInstance().getResources(), colorId, XsApp.getInstance().getTheme());
         // Leather has no color resource, so the yellow value just resolved is overwritten with a
         // fixed literal.
         if (theme == THEME_LEATHER) {
            color =0xFFF5E0BC;

        }
        if (theme == THEME_CUSTOM){
            color = ReadSettings.getInstance().getCustomColor();
        }
        return color;
    }

    /**
     * Builds a bitmap representation for a predefined theme.
     */
    public static Bitmap createThemeBitmap(int theme, boolean applyNightFilter) {
        // The night filter returns before the id is read, so even invalid ids get a night bitmap.
        if (applyNightFilter && AppPrefs.isNightMode()) {
            // A tiny bitmap is enough here because every pixel has the same color.
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
            bitmap.eraseColor(ContextCompat.getColor(XsApp.getInstance(), R.color.read_theme_night));
            return bitmap;
        }

        Bitmap bitmap;
        switch (theme) {
            case THEME_WHITE:
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                bitmap.eraseColor(ContextCompat.getColor(XsApp.getInstance(), R.color.read_theme_white));
                break;
            case THEME_YELLOW:
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                bitmap.eraseColor(ContextCompat.getColor(XsApp.getInstance(), R.color.read_theme_yellow));
                break;
            case THEME_GREEN:
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                bitmap.eraseColor(ContextCompat.getColor(XsApp.getInstance(), R.color.read_theme_green));
                break;
            case THEME_LEATHER:
                // Only leather decodes a real image instead of filling a 10x10 bitmap.
                bitmap = BitmapFactory.decodeResource(XsApp.getInstance().getResources(),
                        R.drawable.theme_leather_bg);
                break;
            case THEME_GRAY:
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                bitmap.eraseColor(ContextCompat.getColor(XsApp.getInstance(), R.color.read_theme_gray));
                break;
            case THEME_CUSTOM:
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                bitmap.eraseColor(ReadSettings.getInstance().getCustomColor());
                break;
            default:
                // Unknown ids get a 10x10 bitmap that is never filled with a theme color.
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
                break;
        }
        return bitmap;
    }

    /**
     * Builds the default list of selectable themes.
     */
    public static List<ReadTheme> buildThemeList(int currentTheme) {
        // The list order follows this array, giving six entries with ids 0 to 5.
        int[] themeIds = new int[]{
                THEME_WHITE, ThemeUtils.THEME_YELLOW, ThemeUtils.THEME_GREEN,
                ThemeUtils.THEME_LEATHER, ThemeUtils.THEME_GRAY, ThemeUtils.THEME_CUSTOM};
        // A fresh list is built on each call, so callers may change it without affecting later
        // calls.
        List<ReadTheme> themes = new ArrayList<>();
        for (int i = 0; i < themeIds.length; i++) {
            ReadTheme theme = new ReadTheme();
            theme.theme = themeIds[i];
            themes.add(theme);
        }
        return themes;
    }

    /**
     * Checks whether the provided theme identifier is supported.
     */
    public static boolean isValidTheme(int theme) {
        // Equivalent to 0 <= theme <= 5, since the constants are consecutive; for example, -1 and
        // 6 return false.
        return theme == THEME_WHITE
                || theme == THEME_YELLOW
                || theme == THEME_GREEN
                || theme == THEME_LEATHER
                || theme == THEME_GRAY
                || theme == THEME_CUSTOM;
    }

    /**
     * Starts from the leather drawable, so THEME_LEATHER, THEME_CUSTOM and any unmatched id return
     * it. applyThemeBackground keeps custom from reaching here.
     */
    private static int getThemeColorRes(int theme) {
        int resId = R.drawable.theme_leather_bg;
        switch (theme) {
            case THEME_WHITE:
                resId = R.color.read_theme_white;
                break;
            case THEME_YELLOW:
                resId = R.color.read_theme_yellow;
                break;
            case THEME_GREEN:
                resId = R.color.read_theme_green;
                break;
            case THEME_GRAY:
                resId = R.color.read_theme_gray;
                break;
            default:
                break;
        }
        return resId;
    }

}

/*
 * Display and paging preferences are read and written under fixed keys through
 * PrefsProvider.prefs, each getter passing a default for when nothing is saved yet. Night mode
 * comes from AppPrefs instead. Reading positions are packed into, and unpacked from, the chapter
 * and two offsets of a BookReadScheduleBean that BookReadScheduleManager holds per book id.
 * Callers reach the object through getInstance, which creates it on the first call and then keeps
 * returning it.
 */
package com.midero.novel.cache;

import android.graphics.Color;

import com.midero.novel.bean.support.BookReadScheduleBean;
import com.midero.novel.utils.PrefsProvider;
import com.midero.novel.utils.ScreenUtils;

/**
 * The reader's settings (theme, colours, brightness, font size, menu and paging options) and each
 * book's reading position: {chapter, begin, end}.
 */
public class ReadSettings {
    /**
     * Preference keys; if one is renamed, the getters no longer find values saved under the old
     * name and return their defaults.
     */
    private static final String THEME_ID = "read_theme_id";
    private static final String CUSTOM_COLOR = "read_custom_color";
    private static final String TEXT_COLOR = "read_text_color";
    private static final String BRIGHTNESS = "read_brightness";
    private static final String AUTO_BRIGHTNESS = "read_auto_brightness";
    private static final String FONT_SIZE = "read_font_size";
    private static final String FULL_SCREEN_MENU = "read_full_screen_menu";
    private static final String VOLUME_KEY_PAGING = "read_volume_key_paging";

    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static ReadSettings instance;

    public static ReadSettings getInstance() {
        if (null == instance) {
            instance = new ReadSettings();
        }
        return instance;
    }

    public int getThemeId() {
        // Returns THEME_WHITE until setThemeId has saved a theme.
        return PrefsProvider.prefs.getInt(THEME_ID, ThemeUtils.THEME_WHITE);
    }

    public void setThemeId(int themeId) {
        PrefsProvider.prefs.putInt(THEME_ID, themeId);
    }

    /**
     * The background colour of the custom theme.
     */
    public int getCustomColor() {
        return PrefsProvider.prefs.getInt(CUSTOM_COLOR, Color.WHITE);
    }

    public void setCustomColor(int color) {
        PrefsProvider.prefs.putInt(CUSTOM_COLOR, color);
    }

    public int getTextColor() {
        // The default is an ARGB int with alpha byte FF, so it is fully opaque.
        return PrefsProvider.prefs.getInt(TEXT_COLOR, 0xFF333333);
    }

    public void setTextColor(int color) {
        PrefsProvider.prefs.putInt(TEXT_COLOR, color);
    }

    /**
     * 0 to 100.
     */
    public int getBrightness() {
        // The default of 50 is the middle of the 0 to 100 range; setBrightness saves whatever it
        // is given, without bounding it.
        return PrefsProvider.prefs.getInt(BRIGHTNESS, 50);
    }

    public void setBrightness(int brightness) {
        PrefsProvider.prefs.putInt(BRIGHTNESS, brightness);
    }

    public boolean isAutoBrightness() {
        return PrefsProvider.prefs.getBoolean(AUTO_BRIGHTNESS, true);
    }

    /**
     * In pixels.
     */
    public int getFontSize() {
        // While no size is saved, the default is recomputed from ScreenUtils.dpToPx(18) on each
        // call; setFontSize saves pixels as well.
        return PrefsProvider.prefs.getInt(FONT_SIZE, ScreenUtils.dpToPx(18));
    }

    public void setFontSize(int fontSize) {
        PrefsProvider.prefs.putInt(FONT_SIZE, fontSize);
    }

    public boolean isFullScreenMenu() {
        return PrefsProvider.prefs.getBoolean(FULL_SCREEN_MENU, false);
    }

    public boolean isVolumeKeyPaging() {
        return PrefsProvider.prefs.getBoolean(VOLUME_KEY_PAGING, false);
    }

    public boolean isNightMode() {
        // Not kept under this class's keys; the value comes from AppPrefs.
        return AppPrefs.isNightMode();
    }

    public void saveReadPosition(int bookId, int chapter, int begin, int end) {
        // The book id and the three values travel in one BookReadScheduleBean, and getReadPosition
        // returns them in this same order.
        BookReadScheduleManager.INSTANCE.saveReadProgress(new BookReadScheduleBean(bookId, chapter, begin, end));
    }

    /**
     * {chapter, begin, end}; a book never opened starts at chapter 1.
     */
    public int[] getReadPosition(int bookId) {
        BookReadScheduleBean bean = BookReadScheduleManager.INSTANCE.getByBookId(bookId);
        if (bean == null) {
            // Example: a bookId with no saved bean gives [1, 0, 0], which is chapter 1 with both
            // offsets 0.
            return new int[]{1, 0, 0};
        }
        // Same order as the saveReadPosition arguments: currentChapter, m_mbBufBeginPos,
        // m_mbBufEndPos.
        return new int[]{bean.currentChapter, bean.m_mbBufBeginPos, bean.m_mbBufEndPos};
    }

    public void deleteBook(int bookId) {
        BookReadScheduleManager.INSTANCE.deleteCachedBook(bookId);
    }
}

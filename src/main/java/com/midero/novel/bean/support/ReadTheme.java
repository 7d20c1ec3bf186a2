/*
 * Holds one theme id; ThemeUtils.buildThemeList creates one per theme.
 */
package com.midero.novel.bean.support;

public class ReadTheme {

    public int theme;
}

package com.midero.novel.bean;

/**
 * 翻页方式
 */
public class FIlpModeBean {

    public String name;
    /**
     * Flip style id, the AppPrefs.STYLE_ values 1 to 5.
     */
    public int mode;

    /**
     * mode is stored unchecked, so callers keep it within 1 to 5.
     */
    public FIlpModeBean(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }
}

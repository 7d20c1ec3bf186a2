/*
 * Event carrying a tab number. The constructor stores it unchecked, so values outside the four
 * constants pass through.
 */
package com.midero.novel.bean.support;

public class ChangeTabEvent {

    public static final int TAB_SHUJIA = 1;
    public static final int TAB_SHUCHENG = 2;
    public static final int TAB_FENLEI = 3;
    public static final int TAB_PAIHANG = 4;

    public int tab;

    public ChangeTabEvent(int tab) {
        this.tab = tab;
    }

}

/*
 * Lets the search adapters ask the screen to reload hot searches or search a keyword.
 */
package com.midero.novel.page.search;

public interface SearchCallback {

    /**
     * 刷新热搜词
     */
    void refreshHotSearch();

    /**
     * 搜索某个关键字
     */
    void performSearch(String hotKey);
}

/*
 * Search response whose rows are plain Books.Book entries.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 搜索结果
 */
public class SearchResults extends Base {

    public List<Books.Book> rows;
}

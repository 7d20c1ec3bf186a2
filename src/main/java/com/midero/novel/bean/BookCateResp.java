/*
 * Response for books filtered by category, with the shared Book type in rows.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 分类筛选书籍
 */
public class BookCateResp extends Base {

    public List<Books.Book> rows;
}

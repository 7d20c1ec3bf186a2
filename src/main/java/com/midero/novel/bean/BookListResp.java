/*
 * Book list response, with the books of one page carried in rows.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书籍分页列表
 */
public class BookListResp extends Base {

    public List<Books.Book> rows;
}

/*
 * Response for the books of one ranking list, reusing the shared Book type.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 排行榜书籍
 */
public class BangdanBooks extends Base {

    public List<Books.Book> rows;
}

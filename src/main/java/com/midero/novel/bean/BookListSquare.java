/*
 * Entry of the book-list square, also used for the shared lists in GetCircleResp.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书单广场条目
 */
public class BookListSquare {

    public Integer id;
    public String title;
    public String content;
    public Integer book_count;
    public Integer collect_num;
    public List<String> cover;
}

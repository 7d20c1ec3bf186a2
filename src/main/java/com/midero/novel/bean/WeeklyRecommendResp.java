/*
 * Weekly recommendations; the books sit one level down, in rows.book.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 每周推荐
 */
public class WeeklyRecommendResp extends Base {

    public WeeklyRecommend rows;

    public static class WeeklyRecommend {
        public List<Books.Book> book;
    }
}

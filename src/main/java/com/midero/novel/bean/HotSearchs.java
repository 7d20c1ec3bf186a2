/*
 * Response listing entries that each hold only a book name.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 热搜
 */
public class HotSearchs extends Base {

    public List<HotSearch> rows;

    public static class HotSearch {
        public String book_name;
    }
}

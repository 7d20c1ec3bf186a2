/*
 * Response holding one Zone: a SlideInfo list and three Books.Book lists.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 分类推荐结果
 */
public class ZoneResp extends Base {

    public Zone rows;

    public static class Zone {
        public List<SlideInfo> d1;
        public List<Books.Book> d2;
        public List<Books.Book> d3;
        public List<Books.Book> d4;
    }

}

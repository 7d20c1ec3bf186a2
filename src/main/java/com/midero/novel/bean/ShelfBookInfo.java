/*
 * Outgoing shelf payload that does not extend Base: a device id plus book ids with read times.
 * data is created eagerly, but its book list starts null.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书架信息发送
 */
public class ShelfBookInfo {

    public Book data = new Book();

    public static class Book {
        public String dev_id;
        public List<BookInfo> book;

        public static class BookInfo {
            public int book_id;
            public long read_time;
        }
    }
}

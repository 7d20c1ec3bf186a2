package com.midero.novel.bean;

/**
 * 书库二级分类，id 为 -1 表示全部
 */
public class BookSType {

    /**
     * A primitive id reads 0 when omitted, not the -1 that means all.
     */
    public int id;
    public String name;
}

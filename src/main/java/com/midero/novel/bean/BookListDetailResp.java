/*
 * Wraps one BookListDetail, and getRows returns that same public field.
 */
package com.midero.novel.bean;

public class BookListDetailResp extends Base {

    public BookListDetail rows;

    public BookListDetail getRows() {
        return rows;
    }
}

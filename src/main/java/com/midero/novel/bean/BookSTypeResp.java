/*
 * Second-level library categories, split into separate boy and girl lists.
 */
package com.midero.novel.bean;

import java.util.List;

public class BookSTypeResp extends Base {

    public BookSTypeList rows;

    public static class BookSTypeList {
        public List<BookSType> boy;
        public List<BookSType> girl;
    }
}

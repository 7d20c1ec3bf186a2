/*
 * Detail response bundling one book with two further book lists. The bundle is an inner class, so
 * it needs an enclosing wrapper instance.
 */
package com.midero.novel.bean;

import java.util.List;

public class BookDetailWrapper extends Base {

    public BookDetailBundle rows;

    public class BookDetailBundle {

        public Books.Book bookInfo;

        public List<Books.Book> allLike;

        public List<Books.Book> similar;

    }

}

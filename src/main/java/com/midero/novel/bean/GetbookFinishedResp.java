package com.midero.novel.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 完结专区
 */
public class GetbookFinishedResp extends Base {

    public BookFinishedResp rows;

    /**
     * Sections of the finished-books page; any list the JSON omits is null.
     */
    public static class BookFinishedResp {
        public List<SlideInfo> slide;
        public List<Books.Book> recommend;
        public List<Books.Book> boy;
        public List<Books.Book> girl;

        /**
         * JSON key "new", a Java keyword; Kotlin reads it as `new` through getNew().
         */
        @SerializedName("new")
        public List<Books.Book> newBooks;

        /**
         * Returns the list itself, not a copy, so edits reach the response.
         */
        public List<Books.Book> getNew() {
            return newBooks;
        }
    }
}

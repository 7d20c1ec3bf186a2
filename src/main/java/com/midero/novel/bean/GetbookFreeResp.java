package com.midero.novel.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 免费专区
 */
public class GetbookFreeResp extends Base {

    public BookFreeResp rows;

    public static class BookFreeResp {
        public List<SlideInfo> slide;
        /**
         * The limited-free block with countdown seconds, shared with the featured page.
         */
        public GetJingxuanResp.FreeLimit free;
        public List<Books.Book> boy;
        public List<Books.Book> girl;
        public List<Books.Book> recommend;

        /**
         * JSON key "new", a Java keyword; Kotlin reads it as `new` through getNew().
         */
        @SerializedName("new")
        public List<Books.Book> newBooks;

        /**
         * Returns the field itself, so changes made through it change the response.
         */
        public List<Books.Book> getNew() {
            return newBooks;
        }
    }
}

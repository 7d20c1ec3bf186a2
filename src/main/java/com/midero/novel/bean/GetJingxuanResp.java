package com.midero.novel.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 书城精选
 */
public class GetJingxuanResp extends Base {

    public Jingxuan rows;

    /**
     * Any section the JSON omits is null, so check it before display.
     */
    public static class Jingxuan {
        public List<SlideInfo> slide;
        public List<Books.Book> recommend;
        public FreeLimit free;
        /**
         * JSON key "new" is a Java keyword, so Kotlin reads it through getNew().
         */
        @SerializedName("new")
        public List<Books.Book> newBooks;
        public List<Books.Book> end;
        public List<Books.Book> fine;

        public List<Books.Book> getNew() {
            return newBooks;
        }
    }

    /**
     * 限时免费，也用于男生、女生和会员页
     */
    public static class FreeLimit {
        //剩余秒数
        public Integer sec;
        /**
         * These books carry prices, unlike the plain Book lists.
         */
        public List<Books.BookWithPrice> bookList;
    }
}

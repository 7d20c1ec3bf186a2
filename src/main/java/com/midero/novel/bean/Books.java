/*
 * Book list response. Book instances compare and hash by book_id alone, so hash-based collections
 * treat two objects with the same id as one entry.
 */
package com.midero.novel.bean;

import java.io.Serializable;
import java.util.List;

public class Books extends Base {

    public List<Book> rows;


    public static class Book implements Serializable {
        /**
         * Pinning the serialization id keeps it from being recomputed when members change.
         */
        static final long serialVersionUID = -7529465430283206278L;

        /**
         * Defaults to -1, so books that are never given an id are all equal to one another and
         * share a hash.
         */
        public Integer book_id = -1;
        public String book_name;
        public String cate_name;
        public String cover;
        public String author;
        public String intro;
        public String last_name;
        public Integer size;
        public int last_index;//阅读器进度
        public long last_uptime;
        public Integer status = 0;
        public long read_time = 0;//阅读时间
        public int has_new = 0;//	是否有更新
        public String domain;//来源站点

        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof Book) {
                Book book = (Book) o;
                // A null book_id on this side throws here, so equality needs an id assigned.
                return this.book_id.equals(book.book_id);
            }
            // Only reached for non-Book objects, where the identity comparison always yields
            // false.
            return super.equals(o);
        }

        public int hashCode() {
            return this.book_id.hashCode();
        }

    }

    /**
     * Inner, not static, so creating one needs an enclosing Books instance; the same holds for
     * ShuJiaRecommendBook.
     */
    public  class BookWithPrice extends  Book{
        public  String book_price;
    }

    public  class ShuJiaRecommendBook extends  Book{

    }



}

/*
 * Recommendation response: one Recommend holds a slide list and six book lists, grouped in pairs
 * as the inline comments mark.
 */
package com.midero.novel.bean;

import java.util.List;

public class Recommends extends Base {

    public Recommend rows;

    public static class Recommend {

        public List<SlideInfo> slide;

        //精品推荐
        public List<Books.Book> boy;
        public List<Books.Book> girl;

        //主编力推
        public List<Books.Book> today;
        public List<Books.Book> hot;

        //完结精典
        public List<Books.Book> boy_end;
        public List<Books.Book> girl_end;

    }
}

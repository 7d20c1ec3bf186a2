/*
 * Boys' page of the book store, holding slides, several book lists and a time-limited free block.
 * The free block reuses GetJingxuanResp.FreeLimit as its type.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书城男生
 */
public class GetNanshengResp extends Base {

    public Nansheng rows;

    public static class Nansheng {
        public List<SlideInfo> slide;
        public List<Books.Book> recommend;
        public List<Books.Book> fine;
        public GetJingxuanResp.FreeLimit free;
        public List<Books.Book> hot;
        public List<Books.Book> end;
        public List<Books.Book> alllook;
    }
}

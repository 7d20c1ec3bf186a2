/*
 * Girls' page of the book store, with the same fields as the boys' page. Its free block is also
 * the shared GetJingxuanResp.FreeLimit.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书城女生
 */
public class GetNvshengResp extends Base {

    public Nvsheng rows;

    public static class Nvsheng {
        public List<SlideInfo> slide;
        public List<Books.Book> recommend;
        public List<Books.Book> fine;
        public GetJingxuanResp.FreeLimit free;
        public List<Books.Book> hot;
        public List<Books.Book> end;
        public List<Books.Book> alllook;
    }
}

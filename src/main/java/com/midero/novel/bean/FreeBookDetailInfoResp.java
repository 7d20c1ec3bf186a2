package com.midero.novel.bean;

/**
 * 免费书籍详情
 */
public class FreeBookDetailInfoResp extends Base {

    public Books.Book rows;
}

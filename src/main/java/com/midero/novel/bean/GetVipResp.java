/*
 * Member center page: the user's Vipinfo, a shared FreeLimit block, and book lists for likes,
 * recommendations, girls and boys.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 会员中心
 */
public class GetVipResp extends Base {

    public VipResp rows;

    public static class VipResp {
        public Vipinfo vipinfo;
        public GetJingxuanResp.FreeLimit free;
        public List<Books.Book> youlike;
        public List<Books.Book> recommend;
        public List<Books.Book> girl;
        public List<Books.Book> boy;
    }
}

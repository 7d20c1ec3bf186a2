/*
 * Result of opening a box; ticket is boxed and may be null.
 */
package com.midero.novel.bean;

/**
 * 开宝箱
 */
public class OpenBoxResp extends Base {

    public OpenBox rows;

    public static class OpenBox {
        //获得书券
        public Integer ticket;
    }
}

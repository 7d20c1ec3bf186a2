/*
 * Alipay order, holding the app's order id plus the orderInfo string for the payment call.
 */
package com.midero.novel.bean;

/**
 * 支付宝支付订单
 */
public class TransIpayInfoResp extends Base {

    public AlipayOrder rows;

    public static class AlipayOrder {
        public String order_id;
        //支付宝 orderInfo
        public String data;
    }
}

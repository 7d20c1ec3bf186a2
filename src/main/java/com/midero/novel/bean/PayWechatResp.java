/*
 * WeChat Pay order. order_id names the app's order, and the other strings are the parameters of
 * the payment request.
 */
package com.midero.novel.bean;

/**
 * 微信支付订单
 */
public class PayWechatResp extends Base {

    public WechatPay rows;

    public static class WechatPay {
        public String order_id;
        public String appid;
        public String partnerid;
        public String prepayid;
        public String noncestr;
        public String timestamp;
        public String sign;
    }
}

/*
 * Recharge records. money and bookcoins arrive as strings, while order_st is an int status.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 充值记录
 */
public class PayRecardResp extends Base {

    public List<PayRecard> rows;

    public static class PayRecard {
        // 充值金额（元）与所得书币
        public String money;
        public String bookcoins;
        //0 待支付，1 已支付
        public int order_st;
        public String create_at;
    }
}

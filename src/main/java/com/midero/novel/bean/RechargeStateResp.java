/*
 * Status of a recharge order; order_st reads 0 when it is absent.
 */
package com.midero.novel.bean;

/**
 * 充值结果
 */
public class RechargeStateResp extends Base {

    public OrderState rows;

    public static class OrderState {
        //0 待支付，1 已支付
        public int order_st;
    }
}

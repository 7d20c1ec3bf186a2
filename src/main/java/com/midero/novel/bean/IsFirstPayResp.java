/*
 * Whether this is the first recharge; firstpayst reads 0 when it is absent.
 */
package com.midero.novel.bean;

/**
 * 是否首次充值
 */
public class IsFirstPayResp extends Base {

    public FirstPay rows;

    public static class FirstPay {
        //1 首充
        public int firstpayst;
    }
}

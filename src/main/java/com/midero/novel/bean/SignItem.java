package com.midero.novel.bean;

/**
 * 签到日历中的一天
 */
public class SignItem {
    //非 0 为占位格
    public int isnull;
    //0 未签，1 已签，2 可补签
    public int status;
    /**
     * days stays null when the JSON omits it, unlike the int flags.
     */
    public Integer days;
}

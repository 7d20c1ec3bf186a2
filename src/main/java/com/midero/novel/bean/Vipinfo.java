package com.midero.novel.bean;

/**
 * 会员状态
 */
public class Vipinfo {
    //0 未开通，1 VIP，2 SVIP
    public int vip_st;
    /**
     * expir_time is kept as the server's string, not parsed here.
     */
    public String expir_time;
}

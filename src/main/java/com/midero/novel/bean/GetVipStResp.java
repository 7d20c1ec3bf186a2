/*
 * Membership state on its own, carried as a Vipinfo in rows.
 */
package com.midero.novel.bean;

/**
 * 会员状态
 */
public class GetVipStResp extends Base {

    public Vipinfo rows;
}

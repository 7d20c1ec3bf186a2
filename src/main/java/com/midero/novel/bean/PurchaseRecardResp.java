/*
 * Purchase records, sharing PurchaseBookRecard as their element type.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 购买记录
 */
public class PurchaseRecardResp extends Base {

    public List<PurchaseBookRecard> rows;
}

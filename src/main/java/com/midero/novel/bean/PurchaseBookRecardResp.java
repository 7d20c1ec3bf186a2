/*
 * Consumption records, each one a Book with its spending fields.
 */
package com.midero.novel.bean;

import java.util.List;

public class PurchaseBookRecardResp extends Base {

    public List<PurchaseBookRecard> rows;
}

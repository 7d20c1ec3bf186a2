/*
 * A consumption record: a Book plus the coins and tickets spent and the time.
 */
package com.midero.novel.bean;

/**
 * 消费记录
 */
public class PurchaseBookRecard extends Books.Book {
    public String trade_coin;
    public String book_ticket;
    public String create_at;
}

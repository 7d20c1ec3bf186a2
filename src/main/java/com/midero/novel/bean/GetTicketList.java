/*
 * Book tickets the user holds, each with its amount, how it was obtained and an expiry string.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书券列表
 */
public class GetTicketList extends Base {

    public List<Ticket> rows;

    public static class Ticket {
        public int book_ticket;
        //获取途径
        public String type_name;
        public String expire_at;
    }
}

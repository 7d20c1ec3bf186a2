/*
 * New-user red packet. tickets arrives as a string, and both getters return the fields unchanged.
 */
package com.midero.novel.bean;

/**
 * 新用户红包
 */
public class RedPaketResp extends Base {

    public RedPaket rows;

    public RedPaket getRows() {
        return rows;
    }

    public static class RedPaket {
        public String tickets;

        public String getTickets() {
            return tickets;
        }
    }
}

package com.midero.novel.bean;

/**
 * 账户余额
 */
public class AccountResp extends Base {

    /**
     * Holds both balances; rows is null when the JSON omits it.
     */
    public Account rows;

    public static class Account {
        /**
         * Balances arrive as numeric strings, e.g. "1200".
         */
        public String bookcoins;
        public String booktickets;
    }
}

/*
 * One recharge tier, holding its coins, RMB price and bonus coins as ints.
 */
package com.midero.novel.bean;

/**
 * 充值档位
 */
public class RechargeItem {
    public int bookcoins;
    public int rmbcoins;
    public int givebookcoins;
}

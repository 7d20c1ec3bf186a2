/*
 * Chapter response carrying text, the charge flag and optional wallet figures. Both nested classes
 * are inner, so their instances need an enclosing ChapterWrapper.
 */
package com.midero.novel.bean;

public class ChapterWrapper extends Base {

    public ChapterContent rows;

    public class ChapterContent {

        public String content;

        /** 0 免费
         *  1 收费章节
         *  2 用户购买
         *  */
        public int isvip;

        public WalletInfo info = null;

    }

    public class WalletInfo {
        //用户金币
        public int bookcoins;
        public int paycount;
        //用户积分
        public int booktickets;
    }

}

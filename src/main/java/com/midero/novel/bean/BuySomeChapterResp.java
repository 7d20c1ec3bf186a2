package com.midero.novel.bean;

/**
 * 批量购买章节
 */
public class BuySomeChapterResp extends Base {

    /**
     * Null when the JSON has no rows, so check it before reading download.
     */
    public BuyResult rows;

    public BuyResult getRows() {
        return rows;
    }

    public static class BuyResult {
        /**
         * Download URL of the bought chapters; empty when nothing was bought.
         */
        public String download;

        public String getDownload() {
            return download;
        }
    }
}

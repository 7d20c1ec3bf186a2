/*
 * Reading time in seconds. Both getters return the fields unchanged, so getRows may return null.
 */
package com.midero.novel.bean;

/**
 * 阅读时长
 */
public class ReadtimelenResp extends Base {

    public Timelen rows;

    public Timelen getRows() {
        return rows;
    }

    public static class Timelen {
        //秒
        public int timelen;

        public int getTimelen() {
            return timelen;
        }
    }
}

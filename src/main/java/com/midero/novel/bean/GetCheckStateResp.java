/*
 * Today's sign-in state. status is an int that reads 0 when absent, while signnum is boxed and can
 * be null. The getters return the fields as they are.
 */
package com.midero.novel.bean;

/**
 * 今日签到状态
 */
public class GetCheckStateResp extends Base {

    public CheckState rows;

    public CheckState getRows() {
        return rows;
    }

    public static class CheckState {
        /**
         * 1 已签到
         */
        public int status;
        //累计签到天数
        public Integer signnum;

        public int getStatus() {
            return status;
        }
    }
}

/*
 * Completion flags for days, task and sign-in, kept as plain ints that default to 0.
 */
package com.midero.novel.bean;

/**
 * 签到、任务完成状态
 */
public class CheckStateResp extends Base {

    public CheckState rows;

    public static class CheckState {
        public int days_st;
        public int task_st;
        public int sign_st;
    }
}

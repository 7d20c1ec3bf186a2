/*
 * Calendar of a month's sign-ins. data lists the day cells, weeks gives the blank cells before the
 * first day, and signmum and tickets are ints.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 签到日历
 */
public class SignListResp extends Base {

    public MouthSignInfo rows;

    public static class MouthSignInfo {
        public String dates;
        public int signmum;
        public int tickets;
        //月初前的空格数
        public String weeks;
        public String currentdays;
        public List<SignItem> data;
    }
}

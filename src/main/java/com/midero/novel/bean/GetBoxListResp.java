/*
 * Sign-in treasure boxes, each with a status code and the number of sign-in days it needs.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 签到宝箱
 */
public class GetBoxListResp extends Base {

    public List<Box> rows;

    public static class Box {
        /**
         * 0 未达成 1 可开启 2 已领取
         */
        public int status;
        //开箱所需累计签到天数
        public int days;
    }
}

package com.midero.novel.bean;

import java.util.List;

/**
 * 反馈列表
 */
public class FeedBackListResp extends Base {

    public List<FeedBackItem> rows;

    /**
     * One feedback of the user and the service's reply (empty until answered).
     */
    public static class FeedBackItem {
        public String content;
        public String reply;
        public String time;
    }
}

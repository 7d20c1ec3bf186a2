package com.midero.novel.bean;

import java.util.List;

/**
 * 反馈列表
 */
public class FeedBackListResp extends Base {

    public List<FeedBackItem> rows;

    /**
     * No field is read in this tree; the list adapter is not present.
     */
    public static class FeedBackItem {
    }
}

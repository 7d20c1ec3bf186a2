/*
 * Sync request for reading history: records to add go in post and records to remove go in delete.
 * page and alldel are boxed, so either can be sent as null.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 阅读记录同步
 */
public class HistoryRequest {
    public List<History> post;
    public List<History> delete;
    public Integer page;
    //清空全部
    public Integer alldel;

    public HistoryRequest(List<History> post, List<History> delete, Integer page, Integer alldel) {
        this.post = post;
        this.delete = delete;
        this.page = page;
        this.alldel = alldel;
    }
}

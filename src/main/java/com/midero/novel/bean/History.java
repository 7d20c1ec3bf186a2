/*
 * One reading-history record. It is also the element type of both the post and delete lists in
 * HistoryRequest.
 */
package com.midero.novel.bean;

/**
 * 阅读记录
 */
public class History {
    public Integer book_id;
    public String book_name;
    public String author;
    public String cate_name;
    public String cover;
    public String intro;
    public Integer status;
    //阅读时间，秒
    public long read_time;
    //本地状态：0 未同步，2 已删除
    public int state_local;
}

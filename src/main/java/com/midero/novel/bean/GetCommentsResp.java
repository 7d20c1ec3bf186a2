/*
 * Review list response. getRows returns the rows field itself, which may be null.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书评列表
 */
public class GetCommentsResp extends Base {

    public List<Comment> rows;

    public List<Comment> getRows() {
        return rows;
    }
}

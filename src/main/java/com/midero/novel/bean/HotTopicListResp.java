/*
 * Hot topic list response, where each row is a short Topicinfo.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 热门专题
 */
public class HotTopicListResp extends Base {

    public List<Topicinfo> rows;
}

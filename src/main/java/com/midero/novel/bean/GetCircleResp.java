/*
 * Circle page data, with hot topics as Topicinfo and shared book lists as BookListSquare entries.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 圈子
 */
public class GetCircleResp extends Base {

    public CircleResp rows;

    public static class CircleResp {
        //热门专题
        public List<Topicinfo> hot;
        //共享书单
        public List<BookListSquare> share;
    }
}

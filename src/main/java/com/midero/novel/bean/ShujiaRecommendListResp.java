/*
 * Shelf recommendations, with Books.ShuJiaRecommendBook as the element type.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书架推荐
 */
public class ShujiaRecommendListResp extends Base {

    public List<Books.ShuJiaRecommendBook> rows;
}

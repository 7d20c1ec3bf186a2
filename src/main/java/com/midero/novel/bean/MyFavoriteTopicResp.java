/*
 * Favorite topics, each one a HotTopicDetails.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 收藏的专题
 */
public class MyFavoriteTopicResp extends Base {

    public List<HotTopicDetails> rows;
}

/*
 * Response that wraps a single HotTopicDetails in rows.
 */
package com.midero.novel.bean;

public class HotTopicDetailsResp extends Base {

    public HotTopicDetails rows;
}

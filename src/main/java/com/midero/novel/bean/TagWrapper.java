/*
 * Tag list response with a category id and name. Tag has only a two-argument constructor, which
 * boxes the int id.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 标签对象
 */
public class TagWrapper extends Base {

    public List<Tag> rows;

    public Integer cate_id = 0;

    public static class Tag {
        public Integer tag_id = 0;
        public String title;

        public Tag(int tag_id, String title) {
            this.tag_id = tag_id;
            this.title = title;
        }
    }

    public String cate_name;


}

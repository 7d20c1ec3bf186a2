/*
 * One book review, with its replies in sub. is_agree is a primitive int, while the counts and star
 * are boxed and may be null.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书评
 */
public class Comment {

    public Integer id;
    public String nickname;
    public String avatar;
    public String content;
    public String create_at;
    public Integer agree_num;
    /**
     * 1 已点赞
     */
    public int is_agree;
    public Integer star;
    //回复
    public List<SubComment> sub;
}

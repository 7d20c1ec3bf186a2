/*
 * A reply under a review, naming the person who wrote it and the person it answers.
 */
package com.midero.novel.bean;

/**
 * 评论回复
 */
public class SubComment {
    public Integer user_id;
    public String nickname;
    //被回复人
    public String be_nickname;
    public String content;
}

/*
 * Detail of one topic, also used as the element of favorite-topic lists.
 */
package com.midero.novel.bean;

/**
 * 专题
 */
public class HotTopicDetails {
    public int id;
    public int show_type;
    public String title;
    public String content;
    public String cover;
}

/*
 * Short topic entry, holding an id, a show type and a cover.
 */
package com.midero.novel.bean;

/**
 * 专题
 */
public class Topicinfo {
    public Integer id;
    public int show_type;
    public String cover;
}

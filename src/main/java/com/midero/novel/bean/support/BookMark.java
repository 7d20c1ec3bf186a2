/*
 * Serializable bookmark: a chapter, start and end positions, a title, and a description that
 * starts non-null.
 */
package com.midero.novel.bean.support;

import java.io.Serializable;

/**
 * 书签
 */
public class BookMark implements Serializable {

    public int startPos;
    public int endPos;
    public int chapter;

    public String title;
    public String desc = "";
}

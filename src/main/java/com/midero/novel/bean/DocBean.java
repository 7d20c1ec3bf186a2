/*
 * A local book file. The constructor sets every field, and sizeStr is kept beside size so that
 * lists need not format the size again.
 */
package com.midero.novel.bean;

/**
 * 本地书籍文件
 */
public class DocBean {

    public String id;
    public String name;
    public String path;
    public long size;
    //格式化后的大小
    public String sizeStr;

    public DocBean(String id, String name, String path, long size, String sizeStr) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.sizeStr = sizeStr;
    }
}

/*
 * A sub-category id and name. Both fields have setters, but only the id has a getter.
 */
package com.midero.novel.bean;

public class NovelCate {
    public int cate_id;
    public String cate_name;

    public int getCate_id() {
        return cate_id;
    }

    public void setCate_id(int cate_id) {
        this.cate_id = cate_id;
    }

    public void setCate_name(String cate_name) {
        this.cate_name = cate_name;
    }
}

/*
 * Sub-category list; getRows returns the rows field itself.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 子分类
 */
public class SubCatesResp extends Base {

    public List<NovelCate> rows;

    public List<NovelCate> getRows() {
        return rows;
    }
}

package com.midero.novel.bean;

import java.util.List;

/**
 * 偏好分类
 */
public class MyselfCateResp extends Base {

    public List<SelectedCate> rows;

    public static class SelectedCate {
    }
}

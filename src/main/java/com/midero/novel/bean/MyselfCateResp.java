package com.midero.novel.bean;

import java.util.List;

/**
 * 偏好分类
 */
public class MyselfCateResp extends Base {

    /**
     * Every offered category; chosen ones have is_select 1 and the rest 0.
     */
    public List<SelectedCate> rows;

    /**
     * A category offered for the reading preferences; the chosen ones are saved back as they came.
     */
    public static class SelectedCate {
        public int cate_id;
        public String cate_name;
        /**
         * 1 when the user chose it before.
         */
        public int is_select;
    }
}

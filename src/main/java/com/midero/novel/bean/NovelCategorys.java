/*
 * Category tree response: each top category lists subcategories, and each subcategory carries
 * cover strings and a third level of entries holding cate_id, cate_pid and cate_name.
 */
package com.midero.novel.bean;

import java.util.List;

public class NovelCategorys extends Base {

    public List<NovelCategory> rows;

    public static class NovelCategory {

        public int id;
        public String name;
        public List<SubNovelCategory> child;

    }

    public static class SubNovelCategory {
        public int id;
        public String name;
        public List<String> cover;
        public List<ThirdCate> third;

    }

    public static class ThirdCate {

        public int cate_id;
        public int cate_pid;
        public String cate_name = "";

    }
}

package com.midero.novel.bean;

import java.util.List;

/**
 * 排行榜分类
 */
public class Bangdans extends Base {

    /**
     * Available ranking lists; name is shown and type selects the books.
     */
    public List<Bangdan> rows;

    public static class Bangdan {
        /**
         * Sent back as the type parameter when loading this list's books.
         */
        public int type;
        public String name;
    }
}

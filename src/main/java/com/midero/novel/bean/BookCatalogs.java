/*
 * Catalog response listing chapters, each with an index, a charge flag, a price and a name, plus a
 * check on whether the chapter may be read.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书籍目录
 */
public class BookCatalogs extends Base {


    public List<BookCatalog> rows;

    public static class BookCatalog {
        public Integer index = 0;
        /**
         * 0 免费
         * 1 收费章节
         * 2 用户购买
         */
        public Integer isvip = 1;

        //章节消费费用
        public Integer paymoney = 0;

        //章节名字
        public String name;

        /**
         * True only for free (0) or bought (2) chapters. An entry left at the default 1 gives
         * false, and a null isvip throws when it is unboxed.
         */
        public boolean hasReadPermission() {
            return isvip == 0 || isvip == 2;
        }
    }
}

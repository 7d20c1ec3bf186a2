package com.midero.novel.bean;

import java.util.List;

/**
 * 免费书籍目录
 */
public class FreeBookCatalogsResp extends Base {

    public FreeCatalogs rows;

    public FreeCatalogs getRows() {
        return rows;
    }

    public static class FreeCatalogs {
        public List<BookCatalogs.BookCatalog> chapters;
        //来源站点
        public String website;

        public List<BookCatalogs.BookCatalog> getChapters() {
            return chapters;
        }
    }
}

/*
 * Favorite book lists, each one a full BookListDetail.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 收藏的书单
 */
public class MyFavoriteBookListResp extends Base {

    public List<BookListDetail> rows;
}

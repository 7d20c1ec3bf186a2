/*
 * Detail of one book list as the server sends it. The boxed counts and favorite can be null, while
 * vip_st is a primitive and reads 0 when it is absent.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 书单详情
 */
public class BookListDetail {

    public Integer id;
    public String title;
    public String content;
    public String nickname;
    public String avatar;
    public String create_at;
    public Integer book_count;
    public Integer collect_num;
    /**
     * 1 收藏 0 未收藏
     */
    public Integer favorite;
    /**
     * 0 非会员 1 会员 2 超级会员
     */
    public int vip_st;
    public List<String> cover;
    public List<Books.Book> book;
}

/*
 * Response whose rows list the entries of the book-list square.
 */
package com.midero.novel.bean;

import java.util.List;

public class BookListSquareResp extends Base {

    public List<BookListSquare> rows;
}

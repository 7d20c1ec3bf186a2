/*
 * Response with no fields of its own beyond those of Base.
 */
package com.midero.novel.bean;

public class TransIdResp extends Base {
}

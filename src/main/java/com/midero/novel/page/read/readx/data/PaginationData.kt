/*
 * Declares a class with no properties or methods.
 */
package com.midero.novel.page.read.readx.data

class PaginationData {

}

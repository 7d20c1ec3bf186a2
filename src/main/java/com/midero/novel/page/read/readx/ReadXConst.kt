/*
 * Declares an object that holds no members.
 */
package com.midero.novel.page.read.readx

object ReadXConst {

}

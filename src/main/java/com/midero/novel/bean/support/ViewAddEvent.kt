package com.midero.novel.bean.support

/**
 * result 1 adds the VIP header view and 0 removes it.
 */
class ViewAddEvent(val result: Int)

package com.midero.novel.bean.support

/**
 * A serial-state filter; value -1 means all, 0 ongoing and 1 finished.
 */
class NovelState(val name: String, val value: Int)

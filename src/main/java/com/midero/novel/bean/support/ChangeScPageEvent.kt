package com.midero.novel.bean.support

/**
 * Carries the chosen category sex from AppPrefs.getCateSex(), -1 when none is chosen.
 */
class ChangeScPageEvent(val sex: Int)

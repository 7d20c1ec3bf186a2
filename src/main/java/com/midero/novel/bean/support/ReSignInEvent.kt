package com.midero.novel.bean.support

/**
 * state 1 hides the shelf's re-sign tip; any other value shows it.
 */
class ReSignInEvent(val state: Int)

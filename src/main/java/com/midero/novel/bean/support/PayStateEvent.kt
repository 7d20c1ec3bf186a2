package com.midero.novel.bean.support

/**
 * result is the client pay code: 0 success, -1 error, -2 cancelled.
 */
class PayStateEvent(val result: Int)

package com.midero.novel.bean.support

/**
 * Task and sign-in day states from the check-state response.
 */
class TaskEvent(val taskState: Int, val days: Int)

package com.midero.novel.bean.support

/**
 * state 1 hides the shelf's sign-in icon; any other value shows it.
 */
class SignInEvent(val state: Int)

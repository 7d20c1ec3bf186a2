/*
 * Callback contract invoked on successful login; extending Serializable lets an implementation be
 * stored where a Serializable is required.
 */
package com.midero.novel.page.login

import java.io.Serializable

interface LoginListener : Serializable {
    fun onLoginSuccess()
}

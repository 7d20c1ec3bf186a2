/*
 * Event that pairs a data string with a key; either one may be null.
 */
package com.midero.novel.bean.support

class SubEvent(val data: String?, val key: String?)

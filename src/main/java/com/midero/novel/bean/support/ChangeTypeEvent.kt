/*
 * An empty class with no state, so any two instances hold identical content.
 */
package com.midero.novel.bean.support

class ChangeTypeEvent

/*
 * Declares FeedbackEvent, a class with no properties, methods or constructor parameters.
 */
package com.midero.novel.bean.support

class FeedbackEvent

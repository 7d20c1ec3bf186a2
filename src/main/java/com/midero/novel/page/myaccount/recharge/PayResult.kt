/*
 * Copies the three known keys of a payment result map into read-only properties. parseResult must
 * run before they hold anything, and toString joins all three into one line.
 */
package com.midero.novel.page.myaccount.recharge

import android.text.TextUtils

/**
 * The result map that Alipay's PayTask.payV2 returns: resultStatus ("9000" paid, "6001" cancelled),
 * result and memo.
 */
class PayResult(private val rawResult: Map<String, String>?) {

    var resultStatus: String? = null
        private set
    var result: String? = null
        private set
    var memo: String? = null
        private set

    fun parseResult() {
        // A null map leaves all three properties null. Keys other than these three are ignored.
        rawResult ?: return
        for ((key, value) in rawResult) {
            when {
                TextUtils.equals(key, "resultStatus") -> resultStatus = value
                TextUtils.equals(key, "result") -> result = value
                TextUtils.equals(key, "memo") -> memo = value
            }
        }
    }

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }
}

package com.midero.novel.page.read.chain

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 守卫程序链。
 */
class GuardChain : IDataChain {
    private val operating = AtomicBoolean(false)

    /**
     * The attach data is stored at construction so it is already set before setNext copies it to a
     * following chain.
     */
    constructor(attachData: IDataChain.AttachData) : super() {
        this.attachData = attachData
    }

    /**
     * Without a catalog or a paginator answers RESPONSE_FAIL_WHEN_NO_DATA; while a request is
     * running, RESPONSE_FAIL_WHEN_OPERATING; otherwise passes the request on.
     */
    override fun proceed(request: Int): Int {
        val data = attachData
        if (data == null || data.maxChapter == 0 || data.pageLoader == null) {
            return RESPONSE_FAIL_WHEN_NO_DATA
        }
        if (!operating.compareAndSet(false, true)) {
            return RESPONSE_FAIL_WHEN_OPERATING
        }
        try {
            return proceedNext(request)
        } finally {
            operating.set(false)
        }
    }
}

package com.midero.novel.page.read.chain

/**
 * 守卫程序链。
 */
class GuardChain : IDataChain {

    /**
     * The attach data is stored at construction so it is already set before setNext copies it to a
     * following chain.
     */
    constructor(attachData: IDataChain.AttachData) : super() {
        this.attachData = attachData
    }

    /**
     * 目前固定返回 RESPONSE_FAIL_WHEN_NO_DATA。
     */
    override fun proceed(request: Int): Int {
        return RESPONSE_FAIL_WHEN_NO_DATA
    }
}

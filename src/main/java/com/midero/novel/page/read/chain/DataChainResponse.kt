package com.midero.novel.page.read.chain

import com.midero.novel.page.read.readx.data.PreRenderingData

/**
 * 数据链的通信凭证。
 */
class DataChainResponse {
    /**
     * 请求时传递的数据类型
     */
    var request: Int = IDataChain.REQUEST_RECYCLE
    /**
     * 返回时带的消息
     * 1. 失败请求的原因
     * 2. 成功的数据是什么
     */
    var response: Int = IDataChain.RESPONSE_FAIL_WHEN_OPERATING
    /**
     * 前一页数据
     */
    private var prePage: PreRenderingData? = null
    /**
     * 当前页数据
     */
    private var curPage: PreRenderingData? = null
    /**
     * 后一页数据
     */
    private var nextPage: PreRenderingData? = null
}

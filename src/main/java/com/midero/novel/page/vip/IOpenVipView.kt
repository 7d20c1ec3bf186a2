package com.midero.novel.page.vip

/**
 * What OpenVipPresenter tells the VIP purchase dialog.
 */
interface IOpenVipView {
    /** One of PayStates.PayStateCodes. */
    fun onPayStateChange(state: Int)

    fun onShowLoadingDialog()
    fun onDisLoadingDialog()
}

package com.midero.novel.page.myaccount.recharge

/**
 * What RechargePayPresenter tells the recharge screen.
 */
interface RechargeView {
    /**
     * These calls are paired: hideProgress removes what showProgress shows.
     */
    fun showProgress()
    fun hideProgress()

    /** One of PayStates.PayStateCodes. */
    fun showPayState(state: Int)

    /** 1 when the user has not recharged yet (first recharge doubles), 2 otherwise. */
    fun showFirstPayState(state: Int)
}

package com.midero.novel.page.calendarsign

import com.midero.novel.bean.SignListResp

/**
 * What CalendarSignPresenter reports back to the sign-in calendar screen.
 */
interface ICalendarSignView {
    /**
     * The month info is nullable, so the screen has to handle a null month.
     */
    fun onSetData(mMouthSignInfo: SignListResp.MouthSignInfo?)

    // state 1: signed; any other value: failed
    fun onSignIn(state: Int, isCurrentdays: Boolean)

    fun onShowLoadingDialog()

    fun onDisLoadingDialog()
}

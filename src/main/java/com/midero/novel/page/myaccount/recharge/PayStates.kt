package com.midero.novel.page.myaccount.recharge

/**
 * The states of one payment (recharge or VIP) and the two ways to pay.
 */
object PayStates {

    object PayStateCodes {
        /**
         * State codes 0 to 5 and pay types 1 and 2 overlap (pay type 1 equals CREATING_ORDER), so
         * a state and a pay type must never share one field. The constants are private, so callers
         * use the functions.
         */
        private const val IDLE = 0
        private const val CREATING_ORDER = 1
        private const val PAYING = 2
        private const val VERIFYING = 3
        private const val SUCCESS = 4
        private const val FAILED = 5

        private const val PAY_TYPE_WECHAT = 1
        private const val PAY_TYPE_ALIPAY = 2

        /** No order running: a new one may start. */
        fun idle() = IDLE

        /** The order is being created on the server. */
        fun loading() = CREATING_ORDER

        /** The payment app is open. */
        fun paying() = PAYING

        /** The payment app reported paid; the server is asked for the order. */
        fun stateVerifying() = VERIFYING

        /** The server confirmed the order. */
        fun stateSuccess() = SUCCESS

        /** The order could not be confirmed: the user is sent to customer service. */
        fun stateFailed() = FAILED

        fun payTypeWechat() = PAY_TYPE_WECHAT

        fun payTypeAlipay() = PAY_TYPE_ALIPAY
    }
}

package com.midero.novel

import com.midero.novel.utils.FileUtils

object Constant {
    @JvmField
    val IPAYAPPID = "YOUR_IPAY_APP_ID"
    @JvmField
    val PATH_BASE = "${FileUtils.getExternalDirPath(XsApp.getInstance())}/xdata"
    @JvmField
    val PATH_DATA = "$PATH_BASE/data/"
    @JvmField
    val PATH_BOOK = "$PATH_BASE/book/"
    @JvmField
    val PATH_FONT = "$PATH_BASE/font/"
    @JvmField
    val PATH_BD_DAT = "$PATH_BASE/baiduTTS/"
    @JvmField
    val PATH_OLD_BASE = "${FileUtils.getInternalDirPath(XsApp.getInstance())}/xdata"
    @JvmField
    val AGREEMENTURL = "https://app.novelhost.example/html/androidagreement.html"
    @JvmField
    val PRIVACYURL = "https://app.novelhost.example/html/androidprivacy.html"
    @JvmField
    val MIANZEURL = "https://app.novelhost.example/html/androidstatement.html"
    @JvmField
    val SHAREBOOKURL = "https://app.novelhost.example/app/user/share?book_id="
    @JvmField
    val VIPPRIV = "https://static.novelhost.example/vippriv/"

}

/*
 * Central app constants: the API base, fixed page and download URLs, and storage paths. Setting
 * the system property novel.server sends every URL here to one host instead of the fixed ones.
 */
package com.midero.novel

import com.midero.novel.utils.FileUtils

object Constant {
    /**
     * The one setting that points the app at another server (the stub server on this machine):
     * the system property novel.server, e.g. http://127.0.0.1:8080. Unset, the given hosts stay.
     */
    private val SERVER: String? = System.getProperty("novel.server")
    @JvmField
    val API_URL = SERVER ?: "https://api.novel.example"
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
    val AGREEMENTURL = "${SERVER ?: "https://app.novelhost.example"}/html/androidagreement.html"
    @JvmField
    val PRIVACYURL = "${SERVER ?: "https://app.novelhost.example"}/html/androidprivacy.html"
    @JvmField
    val MIANZEURL = "${SERVER ?: "https://app.novelhost.example"}/html/androidstatement.html"
    @JvmField
    val SHAREBOOKURL = "${SERVER ?: "https://app.novelhost.example"}/app/user/share?book_id="
    @JvmField
    val VIPPRIV = "${SERVER ?: "https://static.novelhost.example"}/vippriv/"
    @JvmField
    val FONTURL = "${SERVER ?: "https://static.fontcdn.example"}/fonts/"

}

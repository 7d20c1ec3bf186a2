package com.midero.novel.bean.support

/**
 * position is the font type being downloaded and state its download progress in percent.
 */
class FontDownloadEvent(val position: String?, val state: Int)

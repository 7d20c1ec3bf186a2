package com.midero.novel.bean.support

/**
 * fontType is the font type being downloaded and progress its download progress in percent.
 */
class FontDownloadEvent(val fontType: String?, val progress: Int)

package com.midero.novel.bean.support

/**
 * progress is the download progress in percent.
 */
class UpgradeDownloadEvent(val progress: Int)

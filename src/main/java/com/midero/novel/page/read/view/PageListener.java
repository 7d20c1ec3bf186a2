package com.midero.novel.page.read.view;

/**
 * What the read view and its PageBuilder tell the reader screen.
 */
public interface PageListener {
    void onLoadStart();

    void onLoadFinished();

    /** A tap in the middle of the page. */
    void onCenterClick();

    /** Any touch on the page. */
    void onPageTouch();

    /** Turning crossed into another chapter, numbered from 1. */
    void onChapterChange(int position);

    /** A tap in the middle while the full-screen menu button is shown. */
    void onMenuAreaClick();

    /** A tap on the page while reading aloud. */
    void onSpeakingClick();

    /** 1 the chapter failed to load, 2 before the first page, 3 after the last page. */
    void onPageTurnFailed(int errorCode);

    /** The buttons of a VIP chapter's page. */
    void onBuyChapter();

    void onBatchBuy();

    void onToggleAutoBuy();

    void onDownloadClick();
}

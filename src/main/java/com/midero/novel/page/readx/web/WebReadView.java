package com.midero.novel.page.readx.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web mode's page of ReadXActivity: a WebView over the read view, shown in ReadMode.WEB_MODE.
 */
public class WebReadView extends WebView {

    public WebReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drops the page shown, on every read mode change. */
    public void reset() {
        stopLoading();
        loadUrl("about:blank");
    }
}

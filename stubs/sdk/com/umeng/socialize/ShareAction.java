/*
 * Stand-in for UMeng share (no registry serves it): share() writes the picked target and the
 * link to the log instead of handing them to WeChat, QQ or Weibo; nothing leaves the machine.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private static final String TAG = "UMShare";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void share() {
        Log.i(TAG, "share to " + platform + " from " + activity.getClass().getSimpleName() + ": "
                + (web == null ? "" : web.getTitle() + " " + web.toUrl() + " " + web.getDescription()));
    }
}

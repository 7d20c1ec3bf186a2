/*
 * Stand-in for UMeng share (no registry serves it): no platform app is ever opened here, so a
 * result forwarded from an activity is only written to the log.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UMShareAPI {

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("UMShare", "activity result " + requestCode + " " + resultCode);
    }
}

/*
 * Stand-in for Alipay's PayTask (no registry serves the Alipay SDK): no payment app is reached, so
 * every payment answers as cancelled by the user (resultStatus 6001); nothing is paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** The SDK's result map: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Log.i("PayTask", "Alipay stand-in: payment not made (cancelled)");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}

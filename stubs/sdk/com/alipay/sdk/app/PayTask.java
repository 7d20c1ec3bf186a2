/*
 * Stand-in for Alipay's PayTask (no registry serves the Alipay SDK): no payment app is reached, so
 * every payment answers as cancelled by the user (resultStatus 6001); nothing is paid. Only a test's
 * own call to answerNext gives the next payment another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String nextStatus;

    /** For tests only: the resultStatus the next payV2 answers (then back to 6001). */
    public static void answerNext(String resultStatus) {
        nextStatus = resultStatus;
    }

    public PayTask(Activity activity) {
    }

    /** The SDK's result map: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // This stub answers at once, while the SDK's payV2 blocks its thread until the user leaves
        // the payment.
        String status = nextStatus != null ? nextStatus : "6001";
        nextStatus = null;
        Log.i("PayTask", "Alipay stand-in: answers resultStatus " + status);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "用户取消" : "");
        return result;
    }
}

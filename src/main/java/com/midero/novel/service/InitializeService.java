/*
 * Runs one-time app setup off the main thread. start sends an intent with ACTION_INIT, and the
 * IntentService worker calls initComponents only for that action.
 */
package com.midero.novel.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.midero.novel.XsApp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.manager.UserManager;
import com.midero.novel.utils.AppUtils;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 初始化服务
 */
public class InitializeService extends IntentService {

    private static final String ACTION_INIT = "com.midero.novel.services.InitializeService.INIT";
    private Resources resources;

    public InitializeService() {
        super("InitializeService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INIT);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                // Any other action, or a null intent, does nothing.
                initComponents();
            }
        }
    }

    private void initComponents() {
        // The steps run in this order on the worker thread: user state, leak detection, night mode
        // from preferences, crash reporting, then app utilities.
        UserManager.INSTANCE.init();
        LeakCanary.install(XsApp.getInstance());
        //设置夜间模式
        XsApp.applyNightModel(AppPrefs.isNightMode());
        CrashReport.initCrashReport(getApplicationContext());//异常报告
        AppUtils.INSTANCE.init();
    }
}

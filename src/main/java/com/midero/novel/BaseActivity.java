/*
 * Screens subclass this class and supply its four hooks. onCreate registers the screen with the
 * default EventBus before setting the layout, so events posted while configViews or initDatas run
 * already reach it. onResume and onPause pair the page start and end calls with the session calls,
 * using the same page name. Each screen builds one loading dialog on first use and reuses it, and
 * onDestroy dismisses it before the screen goes.
 */
package com.midero.novel;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Template of the app's screens: the layout, then configViews and initDatas; the page name goes
 * to the analytics page statistics; a screen with @Subscribe methods gets the EventBus events
 * while it exists.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built by the first showLoading call and kept for the life of the screen. It stays null until
     * that call.
     */
    private Dialog loadingDialog;

    public abstract int getLayoutId();

    public abstract void configViews();

    public abstract void initDatas();

    public abstract String getPageName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws when it registers a class with no @Subscribe method, so registration is
        // skipped unless subscribes finds one.
        if (subscribes()) {
            EventBus.getDefault().register(this);
        }
        setContentView(getLayoutId());
        configViews();
        initDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
        }
        // Guards repeat calls, so calling showLoading twice still shows the dialog only once.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private boolean subscribes() {
        // Walks from the concrete screen class up to this class, not including it. @Subscribe
        // methods in an intermediate base screen therefore count, and getDeclaredMethods also
        // finds private ones.
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog from outliving the window it belongs to.
        hideLoading();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Settings screen that ties each SetItemView row to a preference, a dialog or a web page.
 * configViews binds the rows and their click listeners, then initDatas fills in their current
 * state from AppPrefs, the image cache and the app version. Toggle rows keep their icon in step by
 * calling the same update helpers that initDatas uses. Sort changes come back from SortTypeDialog
 * through its listener.
 */
package com.midero.novel.page.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.BaseActivity;
import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.XsApp;
import com.midero.novel.api.NovelApi;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.manager.UserManager;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.TitleView;
import com.midero.novel.page.dialog.CustomerServiceDialog;
import com.midero.novel.page.upgrade.PromptDialog;
import com.midero.novel.page.website.WebsiteActivity;
import com.midero.novel.utils.ToastUtils;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SettingsActivity extends BaseActivity {

    /**
     * These views are assigned in configViews and are used by the listeners and the update
     * helpers.
     */
    TitleView titleView;
    SetItemView sortItem, nightItem, cleanItem, messageItem, statementItem, agreementItem,
            disclaimerItem, feedbackItem, autoPayItem, upgradeItem, extraItem;
    View websiteLine;

    TextView logoutButton;

    /**
     * The activity slides in from the right while the caller stays in place. finish plays the
     * reverse pair.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }


    @Override
    public void initDatas() {
        // initDatas runs after configViews has bound every item; the rows read from AppPrefs here
        // would throw if that order changed.
        updateNightStatus(AppPrefs.isNightMode());
        updateSortDesc();
        updateCacheDesc();
        updateAutoPayStatus(AppPrefs.isAutoBuy());
        updateMessageStatus(AppPrefs.isPostMessage());
        // Shows the app's version name from XsApp in the upgrade row's description.
        upgradeItem.setDesc(XsApp.getInstance().getVersionName());
    }

    @Override
    public void configViews() {
        titleView = findViewById(R.id.view_title);
        sortItem = findViewById(R.id.sv_sort);
        nightItem = findViewById(R.id.sv_night);
        cleanItem = findViewById(R.id.sv_clean);
        upgradeItem = findViewById(R.id.sv_upgrade);
        messageItem = findViewById(R.id.sv_message);
        statementItem = findViewById(R.id.sv_statement);
        agreementItem = findViewById(R.id.sv_agreement);
        disclaimerItem = findViewById(R.id.sv_mianze);
        feedbackItem = findViewById(R.id.sv_feedback);
        autoPayItem = findViewById(R.id.mPayAutoSv);

        websiteLine = findViewById(R.id.view_website_line);

        logoutButton = findViewById(R.id.mLogoutBtn);

        titleView.setOnClickLeftListener(new TitleView.OnClickLeftListener() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });

        sortItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SortTypeDialog dialog = new SortTypeDialog(SettingsActivity.this);
                dialog.setOnSortChangedListener(new SortTypeDialog.OnSortChangedListener() {
                    @Override
                    public void onChanged() {
                        updateSortDesc();
                    }
                });
                dialog.show();
            }
        });
        // The new value is the inverse of the stored one; the icon is updated before the mode is
        // applied. Unlike the auto-pay and message rows, this listener does not write AppPrefs
        // itself and passes the value to XsApp.applyNightModel.
        nightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isNight = !AppPrefs.isNightMode();
                updateNightStatus(isNight);
                XsApp.applyNightModel(isNight);
            }
        });

        autoPayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before the icon is redrawn, so the icon matches what AppPrefs
                // now holds. For example, stored false becomes true and the row shows
                // bt_status_open.
                boolean isAutoBuy = !AppPrefs.isAutoBuy();
                AppPrefs.setAutoBuy(isAutoBuy);
                updateAutoPayStatus(isAutoBuy);
            }
        });

        messageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isPostMessage = !AppPrefs.isPostMessage();
                AppPrefs.setPostMessage(isPostMessage);
                updateMessageStatus(isPostMessage);
            }
        });


        cleanItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback asks for the cache size again, so after clearing the row shows the
                // size as it is then, not the old value.
                CacheManager.getInstance().clearImageCache(new Runnable() {
                    @Override
                    public void run() {
                        updateCacheDesc();
                        ToastUtils.show("网络缓存已经清理");
                    }
                });
            }
        });

        upgradeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromptDialog.UpgradeChecker.check(SettingsActivity.this, true);
            }
        });

        statementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebsiteActivity.start(SettingsActivity.this, Constant.PRIVACYURL,
                        "隐私政策");
            }
        });

        agreementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebsiteActivity.start(SettingsActivity.this, Constant.AGREEMENTURL,
                        "用户协议");
            }
        });

        disclaimerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebsiteActivity.start(SettingsActivity.this, Constant.MIANZEURL,
                        "免责声明");
            }
        });

        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomerServiceDialog(SettingsActivity.this, 0, 0).show();
            }
        });

        // Visibility is set only once, while the views are configured. A login or logout elsewhere
        // is not reflected until the activity is configured again.
        updateLogoutVisibility();

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server logout request is sent on every click, and the toast appears only if
                // it succeeds. Clearing the local session and closing the screen depend only on
                // UserManager reporting a logged-in user, not on the request's result.
                NovelApi.getInstance().logout()
                        .subscribe(new EmptyResultSubscriber<ResponseBody>() {
                            @Override
                            public void onSuccess(ResponseBody response) {
                                ToastUtils.show("退出成功！");
                            }
                        });
                if (UserManager.INSTANCE.isLogin()) {
                    UserManager.INSTANCE.logout();
                    finish();
                }
            }
        });
    }

    private void updateSortDesc() {
        // sort type 2 means "sort by update time"
        if (AppPrefs.getBookSortType() == 2) {
            sortItem.setDesc("更新时间");
        } else {
            sortItem.setDesc("最近阅读");
        }
    }


    private void updateCacheDesc() {

        // just(null) emits on the subscribing thread, but the first observeOn moves the map, and
        // so the cache-size lookup, onto the IO scheduler. The second observeOn brings the
        // resulting String back to the main thread before the row's description is set.
        Observable.just(null)
                .observeOn(Schedulers.io())
                .map(new Func1<Object, String>() {
                    @Override
                    public String call(Object o) {
                        return CacheManager.getInstance().getImageCacheSize();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmptyResultSubscriber<String>() {
                    @Override
                    public void onSuccess(String s) {
                        cleanItem.setDesc(s);
                    }
                });
    }

    /**
     * The toggle helpers share one pattern: true shows bt_status_open and false shows
     * bt_status_close on the row's right image.
     */
    private void updateNightStatus(boolean isNight) {
        if (isNight) {
            nightItem.setRightSrc(R.drawable.bt_status_open);
        } else {
            nightItem.setRightSrc(R.drawable.bt_status_close);
        }

    }

    private void updateAutoPayStatus(boolean isAutoBuy) {
        if (isAutoBuy) {
            autoPayItem.setRightSrc(R.drawable.bt_status_open);
        } else {
            autoPayItem.setRightSrc(R.drawable.bt_status_close);
        }
    }

    private void updateMessageStatus(boolean isPostMessage) {
        if (isPostMessage) {
            messageItem.setRightSrc(R.drawable.bt_status_open);
        } else {
            messageItem.setRightSrc(R.drawable.bt_status_close);
        }
    }

    private void updateLogoutVisibility() {
        if (UserManager.INSTANCE.isLogin()) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // The exit animation has to be set right after super.finish so that it replaces the
        // default transition for this close.
        super.finish();
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public String getPageName() {
        return "设置页面";
    }
}

/*
 * Runs a recommendation page: a list whose guessed-books section is restored from JSON cached in
 * AppPrefs, with pull-to-refresh and load-more that close their indicator 600 ms later. Scroll
 * position drives the look of the top: at the very top the title content and status bar go
 * transparent and the back-to-top button hides, and once scrolled they reappear. onCreate
 * registers the view with EventBus and onDestory unregisters it; in between, login-state events
 * swap the title's left icon. onShow and onDismiss forward to the adapter's header holder.
 */
package com.midero.novel.page.main.shucheng.oldimpl;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.barlibrary.ImmersionBar;
import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.support.LoginoutEvent;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.manager.UserManager;
import com.midero.novel.commonViews.RefreshLoadLayout;
import com.midero.novel.commonViews.TitleView;
import com.midero.novel.page.main.view.ContentView;
import com.midero.novel.page.search.SearchActivity;
import com.midero.novel.utils.CommonUtils;
import com.midero.novel.utils.NetworkUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShuchengView extends ContentView {
    private int pageNum = 1;
    /**
     * Starts true because a new list is at the top; initStatusBar uses it to restore bar alpha and
     * the back-to-top button.
     */
    private boolean atTop = true;

    private RecyclerView recyclerView;
    private TitleView titleView;
    private RecommendAdapter adapter;
    private RefreshLoadLayout refreshLayout;
    /**
     * Shown only while the list is scrolled away from the top; tapping it stops any fling and
     * smooth-scrolls to position 0 with no offset.
     */
    private View backToTopView;

    public ShuchengView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * After building the bar, it replays atTop so the alpha and button match the list's current
     * position rather than whatever the bar setup left.
     */
    @Override
    public void initStatusBar() {
        ImmersionBar.with((Activity) getContext())
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .statusBarView(R.id.top_view)
                .statusBarColorTransform(R.color.colorPrimary)
                .addViewSupportTransformColor(titleView, R.color.colorPrimary)
                .statusBarDarkFont(true)
                .init();

        if (atTop) {
            setBarAlpha(0.0f);
            hideBackToTop();
        } else {
            setBarAlpha(1.0f);
            showBackToTop();
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_shucheng, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv_sc);
        refreshLayout = (RefreshLoadLayout) findViewById(R.id.rll_sc);

        adapter = new RecommendAdapter(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);

        titleView = (TitleView) findViewById(R.id.view_title);
        backToTopView = findViewById(R.id.btn_sc_top);

        /** =============================== setListener =================================*/
        backToTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 停止滑动
                recyclerView.stopScroll();
                // 滚到顶部
                CommonUtils.INSTANCE.smoothScrollToPositionWithOffset(recyclerView, 0, 0);
            }
        });

        titleView.setOnClickLeftListener(new TitleView.OnClickLeftListener() {
            @Override
            public void onClickLeft() {
                EventPoster.postOpenDrawer();
            }
        });

        titleView.setOnClickRightListener(new TitleView.OnClickRightListener() {
            @Override
            public void onClickRight() {
                SearchActivity.start((Activity) getContext());
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is false only when nothing lies above, so the list is at
                // its top; this branch runs on every scroll event there.
                if (!recyclerView.canScrollVertically(-1)) { // 滚动到顶部
                    atTop = true;
                    setBarAlpha(0.0f);
                    hideBackToTop();
                } else {
                    // Only the top-to-scrolled transition reapplies the bar and button, so
                    // ordinary scrolling further down does not re-init ImmersionBar on every
                    // event.
                    if (atTop) {
                        atTop = false;
                        setBarAlpha(1.0f);
                        showBackToTop();
                    }
                }
            }
        });

        // onRefresh loads nothing and only ends the indicator after 600 ms, while onLoadMore asks
        // for the page after pageNum.
        refreshLayout.setRefreshLoadListener(new RefreshLoadLayout.RefreshLoadListener() {
            @Override
            public void onRefresh() {
                // 刷新
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshLoad();
                    }
                }, 600L);
            }

            @Override
            public void onLoadMore() {
                // 加载
                loadPage(pageNum + 1);
            }
        });
    }

    @Override
    public String getPageName() {
        return "旧书城页面";
    }

    @Override
    public void onCreate() {
        ((BaseActivity) getContext()).showLoading();

        initCache();
        // 初始数据
        loadCachedBooks();
        // Without a network only the cached guess list is shown and no page load is started.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            loadNetworkData();
            // 加载第一页
            loadPage(pageNum);
        }
        // The loads above have run by here, so the indicator goes with them.
        ((BaseActivity) getContext()).hideLoading();

        // Paired with the unregister in onDestory; EventBus throws if the same subscriber
        // registers again before that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onShow() {
        adapter.getHeaderHolder().onShow();
    }

    @Override
    public void onDismiss() {
        adapter.getHeaderHolder().onDismiss();
    }

    @Override
    public void onDestory() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Exactly 0 hides the title content as INVISIBLE, keeping its space; any other alpha shows it,
     * and the same value is passed on as the status-bar alpha.
     */
    private void setBarAlpha(float alpha) {
        if (titleView != null) {
            if (alpha == 0f) {
                titleView.getContentView().setVisibility(INVISIBLE);
            } else {
                titleView.getContentView().setVisibility(VISIBLE);
            }
        }

        ImmersionBar.with((Activity) getContext())
                .fitsSystemWindows(false)
                .statusBarAlpha(alpha)
                .init();
    }

    private void showBackToTop() {
        backToTopView.setVisibility(VISIBLE);
    }

    private void hideBackToTop() {
        backToTopView.setVisibility(GONE);
    }

    /**
     * Delivered on the main thread because it touches the title view; the icon follows
     * UserManager's current state, not any field of the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doLoginout(LoginoutEvent loginoutEvent) {
        if (UserManager.INSTANCE.isLogin()) {
            titleView.setLeftSrc(R.drawable.login_user_icon);
        } else {
            titleView.setLeftSrc(R.drawable.unlogin_user_icon);
        }
    }

    /**
     * A null string means nothing was cached and the list is left as is; otherwise the stored JSON
     * is read back as a list of Books.Book.
     */
    private void loadCachedBooks() {
        String guessData = AppPrefs.getGuessData();
        if (guessData != null) {
            List<Books.Book> books = new Gson().fromJson(guessData, new TypeToken<List<Books.Book>>() {
            }.getType());
            adapter.setGuessList(books);
        }
    }

    /**
     * Schedules finishRefreshLoad through the layout's message queue, so it runs on the UI thread
     * 600 ms later.
     */
    private void loadPage(int page) {
        // 刷新
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.finishRefreshLoad();
            }
        }, 600L);
    }

    private void loadNetworkData() {

    }

    private void initCache() {

    }
}

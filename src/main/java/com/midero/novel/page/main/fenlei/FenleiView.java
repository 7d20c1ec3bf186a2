/*
 * Shows the book category list in a RecyclerView, filling it first from categories cached in
 * AppPrefs and then, when the network is available, from NovelApi. A successful network reply with
 * at least one row replaces the adapter data and is written back to AppPrefs on an IO thread, so
 * the next onCreate starts from it. The title's right button opens search, and Fresco image
 * loading is paused while the list moves.
 */
package com.midero.novel.page.main.fenlei;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.gyf.barlibrary.ImmersionBar;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.NovelCategorys;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.TitleView;
import com.midero.novel.page.main.view.ContentView;
import com.midero.novel.page.search.SearchActivity;
import com.midero.novel.utils.NetworkUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FenleiView extends ContentView {
    private RecyclerView recyclerView;
    private TitleView titleView;

    private BookListDetailAdapter adapter;

    public FenleiView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * Both branches set the same transparent bar with dark text; where ImmersionBar reports dark
     * status-bar text as unsupported, the extra 0.2f is the status-bar alpha the library falls
     * back to.
     */
    @Override
    public void initStatusBar() {
        if (ImmersionBar.isSupportStatusBarDarkFont()) {
            ImmersionBar.with((Activity) getContext()).transparentStatusBar().fitsSystemWindows(false).statusBarColor(R.color.colorStatusBar1).statusBarDarkFont(true).init();
        } else {
            ImmersionBar.with((Activity) getContext()).transparentStatusBar().fitsSystemWindows(false).statusBarColor(R.color.colorStatusBar1).statusBarDarkFont(true, 0.2f).init();
        }
    }

    /**
     * Inflates with attachToRoot true, so the layout becomes this view's child and the
     * findViewById calls below search it.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_fenlei, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.rv_fenlei);
        titleView = (TitleView) findViewById(R.id.view_title);

        adapter = new BookListDetailAdapter(context, recyclerView);
        recyclerView.setAdapter(adapter);

        titleView.setOnClickRightListener(new TitleView.OnClickRightListener() {
            @Override
            public void onClickRight() {
                SearchActivity.start((Activity) getContext());
            }
        });

        // Any state other than idle, that is dragging or settling, pauses Fresco's pipeline so
        // image requests do not compete with scrolling; they resume once the list stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Fresco.getImagePipeline().resume();
                } else {
                    Fresco.getImagePipeline().pause();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        // 加载缓存
        loadCachedCategories();

        // Without a network the page keeps only the cached categories, and nothing here retries
        // later.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            getCategory();
        }
    }

    /**
     * Reads the prefs on an IO thread via the first observeOn, then switches to the main thread
     * before touching the adapter; a null result means nothing was cached and leaves the adapter
     * unchanged.
     */
    private void loadCachedCategories() {
        Observable.just(null)
                .observeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return AppPrefs.getBookCategory();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmptyResultSubscriber<NovelCategorys>() {
                    @Override
                    public void onSuccess(final NovelCategorys categorys) {
                        if (categorys != null) {
                            adapter.setData(categorys.rows);
                        }
                    }
                });
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    public String getPageName() {
        return "分类";
    }

    private void getCategory() {
        NovelApi.getInstance().getNovelCategories()
                .subscribe(new EmptyResultSubscriber<NovelCategorys>() {
                    @Override
                    public void onSuccess(final NovelCategorys categorys) {
                        // Requires code 200 and a non-empty rows list, so an empty or failed reply
                        // neither clears the list shown from cache nor overwrites the stored copy.
                        if (categorys.code == 200 && categorys.rows != null && categorys.rows.size() > 0) {
                            adapter.setData(categorys.rows);
                            // The empty subscriber is only there to start the chain; saving runs
                            // on the IO thread and the map returns nothing.
                            Observable.just(null)
                                    .observeOn(Schedulers.io())
                                    .map(new Func1() {
                                        @Override
                                        public Object call(Object o) {
                                            AppPrefs.saveBookCategory(categorys);
                                            return null;
                                        }
                                    })
                                    .subscribe(new EmptyResultSubscriber());
                        }
                    }
                });
    }
}

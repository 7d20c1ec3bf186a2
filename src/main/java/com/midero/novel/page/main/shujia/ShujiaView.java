/*
 * Shows the bookshelf page: a RecyclerView of books driven by BookshelfAdapter, a title bar with
 * avatar, search, calendar, sign-in and view-mode buttons, and a pull-to-refresh wrapper. Between
 * onCreate and onDestory the view is registered on EventBus, and the subscribed handlers reload
 * the book list, close books and keep the avatar and sign-in widgets in step with the session.
 * Vertical scrolling adds up in scrollOffset, and updateTitleAlpha turns that into status bar
 * alpha, icon colour and icon alpha. Edit mode hides the title, asks MainActivity for a bottom
 * popup and wraps it in SelectPopup, which drives select-all and delete through the adapter; the
 * adapter reports selection changes back through SelectionListener.
 */
package com.midero.novel.page.main.shujia;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.gyf.barlibrary.ImmersionBar;
import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.CheckResp;
import com.midero.novel.bean.GetCheckStateResp;
import com.midero.novel.bean.support.CloseBookEvent;
import com.midero.novel.bean.support.LoginoutEvent;
import com.midero.novel.bean.support.ReSignInEvent;
import com.midero.novel.bean.support.RefreshCollectionListEvent;
import com.midero.novel.bean.support.RefreshShelfChangeEvent;
import com.midero.novel.bean.support.SignInEvent;
import com.midero.novel.cache.AppConfig;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.manager.UserManager;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.RefreshLoadLayout;
import com.midero.novel.page.calendarsign.CalendarSignActivity;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.main.MainActivity;
import com.midero.novel.page.main.shujia.signrecommend.SignRecommendDialog;
import com.midero.novel.page.main.view.ContentView;
import com.midero.novel.page.search.SearchActivity;
import com.midero.novel.utils.ToastUtils;
import com.midero.novel.utils.ImageLoaderHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the complete button and as the adapter's SelectionListener,
 * so entering select mode from the list also opens the bottom popup.
 */
public class ShujiaView extends ContentView implements View.OnClickListener, BookshelfAdapter.SelectionListener {
    private RecyclerView recyclerView;
    private BookshelfAdapter adapter;
    private RelativeLayout titleLayout;
    private SimpleDraweeView avatarImage;
    private ImageView searchButton;
    private ImageView moreButton;
    private ImageView calendarButton;
    private ImageView signImage;
    private TextView completeButton;
    private TextView label;
    private RefreshLoadLayout refreshLayout;
    private SelectPopup operationPopup;
    private View operationLayout;
    private View reSignTips;

    int scrollOffset = 0;  //rvShuJia滑动总距离
    int scrollThreshold = 300;  //rvShuJia滑动使title渐变的阈值，既距离

    public ShujiaView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void initStatusBar() {
        // Both branches set up the same status bar. Where dark status-bar fonts are supported,
        // statusBarDarkFont(true) is used, and otherwise statusBarDarkFont(true, 0.2F).
        if (ImmersionBar.isSupportStatusBarDarkFont()) {
            ImmersionBar.with((Activity) getContext()).transparentStatusBar()
                    .fitsSystemWindows(false)
                    .statusBarView(com.midero.novel.R.id.top_view)
                    .statusBarColorTransform(com.midero.novel.R.color.colorStatusBar)
                    .addViewSupportTransformColor(titleLayout, com.midero.novel.R.color.colorStatusBar)
                    .statusBarDarkFont(true)
                    .init();
        } else {
            ImmersionBar.with((Activity) getContext()).transparentStatusBar()
                    .fitsSystemWindows(false)
                    .statusBarView(com.midero.novel.R.id.top_view)
                    .statusBarColorTransform(com.midero.novel.R.color.colorStatusBar)
                    .addViewSupportTransformColor(titleLayout, com.midero.novel.R.color.colorStatusBar)
                    .statusBarDarkFont(true, 0.2F)
                    .init();
        }
        updateTitleAlpha();
    }

    @Override
    public String getPageName() {
        return "书架";
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(com.midero.novel.R.layout.view_shujia, this, true);
        completeButton = (TextView) findViewById(com.midero.novel.R.id.tv_op_complete);
        operationLayout = findViewById(com.midero.novel.R.id.fl_op_complete);
        completeButton.setOnClickListener(this);

        titleLayout = (RelativeLayout) findViewById(com.midero.novel.R.id.view_title);
        signImage = findViewById(com.midero.novel.R.id.mSigniv);
        reSignTips = findViewById(com.midero.novel.R.id.viewRetipsign);

        avatarImage = (SimpleDraweeView) findViewById(com.midero.novel.R.id.iv_title_left_shujia);
        searchButton = (ImageView) findViewById(com.midero.novel.R.id.iv_title_right_shujia);
        calendarButton = findViewById(com.midero.novel.R.id.iv_Calendarsign);
        moreButton = (ImageView) findViewById(com.midero.novel.R.id.iv_title_shujia_type);
        // The avatar only posts a request to open the drawer; it does not act on the drawer
        // itself.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventPoster.postOpenDrawer();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event tagged with this page's name before opening search.
                MobclickAgent.onEvent(context, "31", "书架");
                SearchActivity.start((Activity) getContext());
            }
        });
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the calendar and the sign-in icon are gated on login; a logged-out tap
                // opens LoginActivity instead.
                if (UserManager.INSTANCE.isLogin()) {
                    CalendarSignActivity.Companion.invoke((Activity) getContext());
                } else {
                    LoginActivity.Companion.start((Activity) getContext());
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViewModeMenu();
            }
        });
        recyclerView = (RecyclerView) findViewById(com.midero.novel.R.id.rv_shujia);
        refreshLayout = findViewById(R.id.rll_sj);
        // The adapter is given the RecyclerView so it can set up its own layout manager, as
        // showViewModeMenu relies on when the shelf mode changes.
        adapter = new BookshelfAdapter(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setSelectionListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is the change since the last callback, so scrollOffset is a running total of
                // the vertical scroll.
                scrollOffset += dy;
                // At the very top the total is forced back to 0, so rounding drift or a layout
                // change can never leave the title partly faded while the list is at rest at the
                // top.
                if (!recyclerView.canScrollVertically(-1)) {
                    scrollOffset = 0;
                }
                updateTitleAlpha();
            }
        });

        refreshLayout.setRefreshLoadListener(new RefreshLoadLayout.SimpleRefreshLoadListener() {
            @Override
            public void onRefresh() {
                // In select mode a pull finishes at once without reloading, so the list and the
                // selected items stay as they are.
                if (adapter.selectMode) {
                    refreshLayout.finishRefreshLoad();
                } else {
                    reloadShelf();
                    // The indicator is closed on a fixed 600 ms timer, not when reloadShelf's work
                    // ends.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefreshLoad();
                        }
                    }, 600);
                }
            }


        });
        signImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.INSTANCE.isLogin()) {
                    requestSignIn();
                } else {
                    LoginActivity.Companion.start((Activity) getContext());
                }
            }
        });
    }

    private void showViewModeMenu() {
        ShelfMenuPop viewModeMenu = new ShelfMenuPop((Activity) getContext());
        viewModeMenu.setOnShelfMenuonClickListner(new ShelfMenuPop.OnShelfMenuonClickListner() {
            @Override
            public void onShelfManageronClick() {
                // Turns on the adapter's select mode and opens the edit UI together, the same pair
                // that onSelectionModeEntered produces from the list.
                adapter.enableSelectMode();
                setEditMode(true);
            }

            @Override
            public void onShelfListModeonClick() {
                // Any stored mode other than "grid", including "list", switches to grid, and
                // "grid" switches to list.
                if (!AppPrefs.getShelfMode().equals("grid")) {
                    AppPrefs.setShelfMode("grid");
                    adapter.setupLayoutManager();
                    // Setting the adapter again makes the RecyclerView drop its current item views
                    // and build new ones under the new layout manager.
                    recyclerView.setAdapter(adapter);
                } else {
                    AppPrefs.setShelfMode("list");
                    adapter.setupLayoutManager();
                    recyclerView.setAdapter(adapter);
                }
            }
        });
        viewModeMenu.showPopupWindow(moreButton);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(RefreshCollectionListEvent event) {
        // Reads the stored books and hands the list to the adapter in the callback; the event
        // argument is never read, which is why onCreate can pass null.
        BookDownloadStore.INSTANCE.loadBooks(new kotlin.jvm.functions.Function1() {
            @Override
            public Object invoke(Object o) {
                return applyBooks((List<? extends Books.Book>) o);
            }

            public Unit applyBooks(List<? extends Books.Book> list) {
                adapter.setBooks((List<Books.Book>) list);
                return null;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshShelfData(RefreshShelfChangeEvent event) {
        reloadShelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeBook(CloseBookEvent event) {
        // Guards against the adapter not yet being set when the event arrives.
        if (adapter != null) {
            adapter.closeBook(event.getBookId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doLoginout(LoginoutEvent event) {
        // Runs on every LoginoutEvent and also once from onCreate, so the avatar and sign-in widgets
        // match the current session. A logged-in user gets their avatar loaded and the sign-in
        // state fetched again.
        if (UserManager.INSTANCE.isLogin()) {
            ImageLoaderHelper.INSTANCE.load(avatarImage, UserManager.INSTANCE.getUserInfo().getAvatar());
            AppConfig.INSTANCE.initTip();
        } else {
            // On logout the default icon replaces the avatar, and the sign-in icon and the re-sign
            // tip are both shown again.
            avatarImage.setImageResource(com.midero.novel.R.drawable.unlogin_user_icon);
            signImage.setVisibility(View.VISIBLE);
            reSignTips.setVisibility(VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void signIn(SignInEvent event) {
        // State 1 hides the sign-in icon and any other state shows it; requestSignIn posts 1 after
        // a successful check.
        if (event.getState() == 1) {
            signImage.setVisibility(View.GONE);
        } else {
            signImage.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reSignIn(ReSignInEvent event) {
        // Same rule as signIn, but for the re-sign tip.
        if (event.getState() == 1) {
            reSignTips.setVisibility(View.GONE);
        } else {
            reSignTips.setVisibility(VISIBLE);
        }
    }

    /**
     * Registers with EventBus before the first load so shelf events posted during loading are not
     * missed. onDestory() unregisters, so onCreate and onDestory must stay paired.
     */
    @Override
    public void onCreate() {
        // The handlers run in a fixed order: load the stored books into the adapter, start a store
        // refresh, then set the avatar and sign-in widgets as if a login change had just arrived.
        EventBus.getDefault().register(this);
        refreshData(null);
        reloadShelf();
        doLoginout(new LoginoutEvent());
    }

    private void reloadShelf() {
        // Shared by onCreate, pull-to-refresh and RefreshShelfChangeEvent, so all three start the
        // same store refresh.
        BookDownloadStore.INSTANCE.refresh();
    }

    @Override
    public void onShow() {
        // Returning to the page always leaves edit mode, closes the bottom popup and takes the
        // adapter out of select mode.
        setEditMode(false);
        adapter.exitSelectMode();
        adapter.setWaveVisibility(0);
    }

    @Override
    public void onDismiss() {
        // onShow passes 0 here and onDismiss passes 1.
        adapter.setWaveVisibility(1);
    }

    @Override
    public void onDestory() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSelectionModeEntered() {
        setEditMode(true);
    }

    @Override
    public void onSelectionChanged(int count) {
        // operationPopup is non-null only while edit mode is on, so counts reported outside edit
        // mode are ignored.
        if (operationPopup != null) {
            operationPopup.updateCount(count);
        }
    }

    //处于编辑状态,底部弹窗展开
    private void setEditMode(boolean editMode) {
        if (editMode) {
            titleLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.VISIBLE);
            // MainActivity supplies the inflated popup view, and a new SelectPopup is bound to it
            // on each entry, so the popup's labels start from its layout.
            View v = ((MainActivity) getContext()).showPopUpView(R.layout.view_select_operation_pop_up, 300);
            operationPopup = new SelectPopup(v);
            // While editing, the status bar is made fully opaque whatever the scroll position.
            ImmersionBar.with((Activity) getContext()).fitsSystemWindows(false).statusBarAlpha(1).init();
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.GONE);
            ((MainActivity) getContext()).disMissPopUpView(300);
            // Clearing the field ends onSelectionChanged's updates, and updateTitleAlpha then puts
            // back the scroll-based status bar alpha that edit mode overwrote with 1.
            operationPopup = null;
            updateTitleAlpha();
        }
    }

    /**
     * Binds the bottom popup's select-all and delete buttons to the adapter; it lives only as long
     * as one edit session.
     */
    class SelectPopup implements View.OnClickListener {
        View contentView;
        TextView selectButton;
        TextView deleteButton;
        LinearLayout deleteLayout;

        SelectPopup(View contentView) {
            this.contentView = contentView;
            selectButton = (TextView) contentView.findViewById(com.midero.novel.R.id.tv_sel);
            deleteButton = (TextView) contentView.findViewById(com.midero.novel.R.id.tv_del);
            deleteLayout = (LinearLayout) contentView.findViewById(com.midero.novel.R.id.ll_set_del);
            selectButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
        }

        void updateCount(int count) {
            // Example: with 3 of 5 books selected the delete label reads 删除(3) and the toggle
            // offers 全选; when all 5 are selected it offers 取消.
            deleteButton.setText(String.format("删除(%d)", count));
            if (adapter.isAllSelected()) {
                selectButton.setText("取消");
            } else {
                selectButton.setText("全选");
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.midero.novel.R.id.tv_sel:
                    // The toggle button either clears every selection or selects every book, and
                    // writes the labels directly, since the new count is known: 0 or the adapter's
                    // book count.
                    if (adapter.isAllSelected()) {
                        adapter.deselectAll();
                        deleteButton.setText(String.format("删除(%d)", 0));
                        selectButton.setText("全选");
                    } else {
                        adapter.selectAll();
                        deleteButton.setText(String.format("删除(%d)", adapter.getBookCount()));
                        selectButton.setText("取消");
                    }
                    break;
                case com.midero.novel.R.id.tv_del:
                    // Deletes the selected books and then leaves edit mode, closing the popup.
                    adapter.deleteSelected();
                    setEditMode(false);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The complete button leaves both the page's edit mode and the adapter's select mode.
        if (viewId == R.id.tv_op_complete) {
            setEditMode(false);
            adapter.exitSelectMode();
        }
    }

    private void updateTitleAlpha() {
        // alpha is scrollOffset / scrollThreshold and has no upper cap; for example 240 / 300 =
        // 0.8, while 450 / 300 = 1.5 still lands in the first branch.
        float alpha = scrollOffset * 1.0f / scrollThreshold;
        if (alpha >= 1.0F) {
            ImmersionBar.with((Activity) getContext()).fitsSystemWindows(false).statusBarAlpha(1).init();
            // Comparing constant states swaps the icons only when the search icon is not already
            // the black one, so each scroll frame does not reload three drawables.
            if (!searchButton.getDrawable().getCurrent().getConstantState().equals(getResources().getDrawable(com.midero.novel.R.drawable.ic_search_black).getConstantState())) {
                searchButton.setImageResource(com.midero.novel.R.drawable.ic_search_black);
                moreButton.setImageResource(com.midero.novel.R.drawable.ic_shelf_more_black);
                calendarButton.setImageResource(R.drawable.ic_calsign_black);
            }
            // Icon alpha is reset only if the last frame left it below 1.
            if (moreButton.getAlpha() < 1.0f) {
                moreButton.setAlpha(1.0F);
                searchButton.setAlpha(1.0F);
                calendarButton.setAlpha(1.0f);
            }
        } else if (alpha > 0.6 && alpha < 1.0F) {
            ImmersionBar.with((Activity) getContext()).fitsSystemWindows(false).statusBarAlpha(alpha).init();
            if (!searchButton.getDrawable().getCurrent().getConstantState().equals(getResources().getDrawable(com.midero.novel.R.drawable.ic_search_black).getConstantState())) {
                searchButton.setImageResource(com.midero.novel.R.drawable.ic_search_black);
                moreButton.setImageResource(com.midero.novel.R.drawable.ic_shelf_more_black);
                calendarButton.setImageResource(R.drawable.ic_calsign_black);
            }
            searchButton.setAlpha(alpha);
            moreButton.setAlpha(alpha);
            calendarButton.setAlpha(alpha);
        } else {
            ImmersionBar.with((Activity) getContext()).fitsSystemWindows(false).statusBarAlpha(alpha).init();
            if (!searchButton.getDrawable().getCurrent().getConstantState().equals(getResources().getDrawable(com.midero.novel.R.drawable.ic_search_white).getConstantState())) {
                searchButton.setImageResource(com.midero.novel.R.drawable.ic_search_white);
                moreButton.setImageResource(com.midero.novel.R.drawable.ic_shelf_more);
                calendarButton.setImageResource(R.drawable.ic_calsign_white);
            }
            searchButton.setAlpha(1 - alpha);
            moreButton.setAlpha(1 - alpha);
            calendarButton.setAlpha(1 - alpha);
        }
    }

    private void requestSignIn() {
        ((BaseActivity) getContext()).showLoading();
        NovelApi.getInstance().check().subscribe(new EmptyResultSubscriber<CheckResp>() {
            @Override
            public void onSuccess(CheckResp resp) {
                super.onSuccess(resp);
                // Code 200 shows the recommendation dialog with the returned book list, hides the
                // sign-in icon and posts state 1 so other listeners, and this view's signIn, see
                // the sign-in.
                if (resp.code == 200) {
                    new SignRecommendDialog((BaseActivity) getContext(), resp.getRows().getBooklist()).show();
                    signImage.setVisibility(GONE);
                    EventPoster.postSignIn(1);
                } else if (resp.code == 210) {
                    ToastUtils.show(resp.msg);
                    signImage.setVisibility(GONE);
                } else if (TextUtils.isEmpty(resp.msg)) {
                    ToastUtils.show("签到失败");
                } else {
                    ToastUtils.show(resp.msg);
                }
            }

            @Override
            public void onFinish(boolean success, CheckResp resp, Throwable throwable) {
                // The base onFinish runs before the loading indicator is hidden.
                super.onFinish(success, resp, throwable);
                ((BaseActivity) getContext()).hideLoading();
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // A failed request shows 签到失败 and leaves the sign-in icon as it was.
                ToastUtils.show("签到失败");
            }
        });

    }

    private void getCheckState() {
        NovelApi.getInstance().getCheckState().subscribe(new EmptyResultSubscriber<GetCheckStateResp>() {
            @Override
            public void onSuccess(GetCheckStateResp resp) {
                super.onSuccess(resp);
                if (resp.code == 200) {
                    if (resp.getRows().getStatus() != 1) {
                        signImage.setVisibility(VISIBLE);
                    } else
                        signImage.setVisibility(GONE);
                } else {
                    signImage.setVisibility(GONE);
                }
            }
        });
    }
}

/*
 * Lists the books of one category passed in the start Intent, filtered by sub-category and status
 * and paged 20 at a time. Two dropdown headers share one spinnerRecycler. Clicking a header fills
 * spinnerAdapter with that header's list and records in spinnerState which one is open; a pick, a
 * second click or a touch on the book list closes it. Every filter change, pull-to-refresh and
 * ChangeTagEvent calls loadBooks for page 1, while load-more asks for page + 1. loadBooks reads
 * selectedCate and selectedState, then replaces or appends rows in bookAdapter, and advances the
 * page field only when a page comes back with books.
 */
package com.midero.novel.page.tag;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.NovelCate;
import com.midero.novel.bean.SubCatesResp;
import com.midero.novel.bean.support.ChangeTabEvent;
import com.midero.novel.bean.support.ChangeTagEvent;
import com.midero.novel.bean.support.NovelState;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.RefreshLoadLayout;
import com.midero.novel.commonViews.TitleView;
import com.midero.novel.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TagActivity extends BaseActivity {
    /**
     * Values for spinnerState: no dropdown open, category dropdown open, status dropdown open.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CATE = 1;
    public static final int STATE_STATE = 2;

    private static final String KEY_CATE_ID = "CATE_ID";
    private static final String KEY_CATE_NAME = "CATE_NAME";

    protected TitleView titleView;
    protected RecyclerView booksRecycler;
    protected RefreshLoadLayout refreshLayout;
    protected View cateSpinner;
    protected View stateSpinner;
    protected ImageView cateSpinnerIcon;
    protected ImageView stateSpinnerIcon;
    protected RecyclerView spinnerRecycler;

    /**
     * Parent category from the Intent. loadSubCates fetches its children, and loadBooks falls back
     * to it when selectedCate is null.
     */
    private int cateId;
    private String cateName;
    private BookAdapter bookAdapter;
    private CateSpinnerRvAdapter spinnerAdapter;
    /**
     * Last page that returned books; load-more requests the one after it.
     */
    private int page = 1;
    /**
     * Current filters. getLayoutId sets both to the first entry of their lists, so loadBooks
     * normally uses their values rather than its fallbacks.
     */
    private NovelCate selectedCate = null;
    private NovelState selectedState = null;
    /**
     * Which dropdown is open. Only one can be open at a time because both spinners fill the same
     * spinnerRecycler and spinnerAdapter.
     */
    int spinnerState = STATE_NONE;
    /**
     * Status filter options. The second argument is the value sent as stateId, and the first entry
     * uses -1, the same value loadBooks sends when no status is selected.
     */
    private final ArrayList<NovelState> stateList = new ArrayList<NovelState>() {{
        add(new NovelState("全部", -1));
        add(new NovelState("连载", 0));
        add(new NovelState("完结", 1));
    }};
    /**
     * Category options. The first entry carries the parent cateId and is added in getLayoutId;
     * sub-categories from loadSubCates are appended after it when that request succeeds, so a
     * dropdown opened earlier shows only the first entry.
     */
    private final ArrayList<NovelCate> cateList = new ArrayList<>();

    /**
     * Opens the page for one category. The enter animation set here pairs with the exit animation
     * in finish.
     */
    public static void start(Activity activity, int cateId, String cateName) {
        Intent intent = new Intent(activity, TagActivity.class);
        intent.putExtra(KEY_CATE_ID, cateId);
        intent.putExtra(KEY_CATE_NAME, cateName);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }

    // Spinner states handled by updateSpinnerState
    @Retention(RetentionPolicy.SOURCE)
    protected @interface SpinnerState {
    }

    @Override
    public int getLayoutId() {
        // Reads the Intent extras and seeds the selection state while returning the layout. A
        // missing cate id falls back to 1, and a missing name leaves cateName null, which
        // initDatas checks before setting the title.
        cateId = getIntent().getIntExtra(KEY_CATE_ID, 1);
        cateName = getIntent().getStringExtra(KEY_CATE_NAME);

        MobclickAgent.onEvent(this, "36", cateName);

        // The first category entry reuses the parent id, so picking it requests the books of the
        // parent category itself.
        selectedCate = new NovelCate();
        selectedCate.setCate_id(cateId);
        selectedCate.setCate_name("全部");
        cateList.add(selectedCate);
        selectedState = stateList.get(0);

        return R.layout.activity_tag;
    }

    @Override
    public void initDatas() {
        if (!TextUtils.isEmpty(cateName)) {
            titleView.setTitle(cateName);
        }
        // Sub-categories and the first page load independently; the book request does not wait for
        // the category list.
        loadSubCates();
        getBooksByTag(null);
    }

    @Override
    public void configViews() {
        titleView = findViewById(R.id.view_title);
        booksRecycler = findViewById(R.id.rv_book);
        refreshLayout = findViewById(R.id.srl_sc);

        cateSpinner = findViewById(R.id.mCateSpinner);
        cateSpinnerIcon = findViewById(R.id.mCateSpinnerIv);
        stateSpinner = findViewById(R.id.mStateSpinner);
        stateSpinnerIcon = findViewById(R.id.mStateSpinnerIv);
        spinnerRecycler = findViewById(R.id.mSpinnerRv);

        // Closes this page and posts a ChangeTabEvent carrying 1 on the default EventBus.
        titleView.setOnClickRightListener(new TitleView.OnClickRightListener() {
            @Override
            public void onClickRight() {
                finish();
                EventBus.getDefault().post(new ChangeTabEvent(1));
            }
        });
        titleView.setOnClickLeftListener(new TitleView.OnClickLeftListener() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });

        // Toggles the category dropdown. If the status dropdown is open, spinnerState is not
        // STATE_CATE, so one click swaps in cateList instead of only closing the open dropdown.
        cateSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerState != STATE_CATE) {
                    spinnerAdapter.setData(cateList, selectedCate);
                    updateSpinnerState(STATE_CATE);
                } else {
                    spinnerAdapter.setData(null, null);
                    updateSpinnerState(STATE_NONE);
                }
            }
        });
        // Same toggle for the status dropdown, with selectedState highlighted.
        stateSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerState != STATE_STATE) {
                    spinnerAdapter.setData(stateList, selectedState);
                    updateSpinnerState(STATE_STATE);
                } else {
                    spinnerAdapter.setData(null, null);
                    updateSpinnerState(STATE_NONE);
                }
            }
        });

        spinnerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        spinnerRecycler.setItemAnimator(new DefaultItemAnimator());
        spinnerAdapter = new CateSpinnerRvAdapter(this);
        // A pick stores the new filter, empties and closes the dropdown, then reloads from page 1
        // so the new rows replace those of the old filter instead of being appended to them.
        spinnerAdapter.setOnSelectCate(new Function1<NovelCate, Unit>() {
            @Override
            public Unit invoke(NovelCate novelCate) {
                selectedCate = novelCate;
                spinnerAdapter.setData(null, null);
                updateSpinnerState(STATE_NONE);

                loadBooks(1);
                return null;
            }
        });
        // Same flow for a status pick; the category filter is kept.
        spinnerAdapter.setOnSelectState(new Function1<NovelState, Unit>() {
            @Override
            public Unit invoke(NovelState novelState) {
                selectedState = novelState;
                spinnerAdapter.setData(null, null);
                updateSpinnerState(STATE_NONE);
                loadBooks(1);
                return null;
            }
        });
        spinnerRecycler.setAdapter(spinnerAdapter);

        booksRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        bookAdapter = new BookAdapter(this);
        booksRecycler.setAdapter(bookAdapter);
        refreshLayout.setRefreshLoadListener(new RefreshLoadLayout.SimpleRefreshLoadListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator stops after a fixed 600 ms, whether or not the request has
                // finished.
                loadBooks(1);
                refreshLayout.postDelayed(refreshTask, 600);
            }

            @Override
            public void onLoadMore() {
                // Asks for the page after the last one that returned books. Because page only
                // moves on a non-empty result, an empty or failed load-more asks for the same page
                // again next time; for example, with page at 2 this requests 3, and if 3 is empty
                // page stays 2.
                loadBooks(page + 1);
                refreshLayout.postDelayed(loadMoreTask, 600);
            }
        });

        // A touch on the book list closes an open spinner
        booksRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Consumes only the ACTION_DOWN that starts a gesture while a dropdown is open.
                // Returning true sends the rest of that gesture to the empty onTouchEvent, so the
                // tap closes the dropdown without also opening a book.
                if (spinnerState != STATE_NONE && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    spinnerAdapter.setData(null, null);
                    updateSpinnerState(STATE_NONE);
                    return true;
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stores which dropdown is open and sets the arrows: the open one points up and the other
     * down, with both down for STATE_NONE or any other value.
     */
    private void updateSpinnerState(@SpinnerState int state) {
        spinnerState = state;
        if (spinnerState == STATE_CATE) {
            cateSpinnerIcon.setImageResource(R.drawable.cate_spinner_up);
            stateSpinnerIcon.setImageResource(R.drawable.cate_spinner_down);
        } else if (spinnerState == STATE_STATE) {
            cateSpinnerIcon.setImageResource(R.drawable.cate_spinner_down);
            stateSpinnerIcon.setImageResource(R.drawable.cate_spinner_up);
        } else {
            cateSpinnerIcon.setImageResource(R.drawable.cate_spinner_down);
            stateSpinnerIcon.setImageResource(R.drawable.cate_spinner_down);
        }
    }

    private void loadSubCates() {
        // Appends the sub-categories from the server to cateList. A null rows field adds nothing,
        // and a failure leaves only the first entry.
        NovelApi.getInstance().getSubCates(cateId)
                .subscribe(new EmptyResultSubscriber<SubCatesResp>() {
                    @Override
                    public void onSuccess(SubCatesResp data) {
                        if (data.getRows() != null) {
                            cateList.addAll(data.getRows());
                        }
                    }
                });
    }

    /**
     * Called on the main thread for each ChangeTagEvent, and once from initDatas with null; the
     * event's contents are never read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBooksByTag(ChangeTagEvent event) {
        // Shows the loading indicator, which onFinish in loadBooks hides. Loads started from the
        // dropdowns or from refresh skip showLoading but still call hideLoading.
        showLoading();
        loadBooks(1);
    }

    /**
     * The parameter shadows the page field, so the field is written through TagActivity.this, and
     * only after a non-empty result.
     */
    private void loadBooks(final int page) {
        // Local copy, so the parent id can serve as the fallback without changing the field when
        // selectedCate is null.
        int cateId = this.cateId;
        if (selectedCate != null) {
            cateId = selectedCate.getCate_id();
        }
        int stateId = -1;
        if (selectedState != null) {
            stateId = selectedState.getValue();
        }
        // Requests one page of 20 books for the chosen category and status.
        NovelApi.getInstance().getBooksByTag(cateId, stateId, page, 20)
                .subscribe(new EmptyResultSubscriber<Books>() {
                    @Override
                    public void onSuccess(Books data) {
                        // A non-empty result advances page. Page 1 replaces the rows, and later
                        // pages are appended to them.
                        if (data.rows != null && data.rows.size() > 0) {
                            TagActivity.this.page = page;

                            if (page == 1) {
                                bookAdapter.setBooks(data.rows);
                            } else {
                                bookAdapter.appendBooks(data.rows);
                            }
                        } else {
                            // An empty first page shows the placeholder row and a toast. An empty
                            // later page keeps the current rows and only shows a different toast.
                            if (page == 1) {
                                bookAdapter.setBooks(null);
                                ToastUtils.show("暂无数据");
                            } else {
                                ToastUtils.show("已经到底啦!");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed first page clears the list; a failed load-more keeps the pages
                        // already shown.
                        if (page == 1) {
                            bookAdapter.setBooks(null);
                        }
                    }

                    @Override
                    public void onFinish(boolean success, Books data, Throwable t) {
                        // Runs after both success and failure, so the loading indicator is hidden
                        // either way.
                        super.onFinish(success, data, t);
                        hideLoading();
                    }
                });
    }

    /**
     * Both tasks only stop the refresh or load indicator, and the listener posts them with a 600
     * ms delay.
     */
    private Runnable loadMoreTask = new Runnable() {
        @Override
        public void run() {
            refreshLayout.finishRefreshLoad();
        }
    };
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshLayout.finishRefreshLoad();
        }
    };

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right);
    }

    @Override
    public String getPageName() {
        return "分类书籍页面";
    }
}

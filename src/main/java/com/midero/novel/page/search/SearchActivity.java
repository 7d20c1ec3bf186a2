/*
 * Runs the novel search screen: a hot-search list, a row of history tags, an input with live
 * suggestions, and a paged result list. configViews must run before initDatas, because initDatas
 * fills adapters that configViews creates; the BaseActivity lifecycle is assumed to call them in
 * that order. Suggestions and search results share the same result adapter and refresh layout, so
 * whichever arrives last is what the list shows. Hot-search and history taps come back through
 * SearchCallback.performSearch, which writes the keyword into the input and runs a first-page
 * search. History is read from and written to AppPrefs on every change.
 */
package com.midero.novel.page.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.AutoCompletes;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.HotSearchs;
import com.midero.novel.bean.SearchResults;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.commonViews.NoDataView;
import com.midero.novel.commonViews.RefreshLoadLayout;
import com.midero.novel.page.search.flowlayout.FlowLayout;
import com.midero.novel.page.search.flowlayout.TagAdapter;
import com.midero.novel.page.search.flowlayout.TagFlowLayout;
import com.midero.novel.utils.SimpleTextWatcher;
import com.midero.novel.utils.ToastUtils;

import java.util.List;

/**
 * 小说搜索页面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, SearchCallback {

    protected EditText searchInput;
    protected View clearInputView;
    protected TextView cancelView;
    protected RecyclerView hitList;
    protected RecyclerView resultList;
    protected RefreshLoadLayout refreshLayout;
    protected NoDataView noDataView;

    private TagFlowLayout historyFlowLayout;
    private RelativeLayout historyTopLayout;
    private ImageView clearHistoryView;

    private SearchAdapter hotAdapter;
    private SearchResultAdapter resultAdapter;

    /**
     * Last page that returned at least one result; it starts at 1. Load-more asks for pn+1, and pn
     * moves only when that page comes back non-empty. For example, with pn=2, a load-more requests
     * page 3 and sets pn=3 only if page 3 has rows.
     */
    private int pn=1;
    /**
     * Kept in a field so performSearch can detach and reattach this suggestion watcher. The
     * clear-button watcher is anonymous and always stays attached.
     */
    private TextWatcher textWatcher;

    /**
     * Needs an Activity rather than a plain Context, because the slide-in transition is set on the
     * caller right after startActivity.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
        // 跳转动画
        context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }


    @Override
    public void initDatas() {
        // Cached hot searches are shown at once so the list is not empty while the network request
        // in loadHotSearch is pending; the fresh result then replaces them.
        HotSearchs cache = AppPrefs.getSearchHot();
        if (cache != null) {
            hotAdapter.setHotSearchs(cache.rows);
        }

        loadHotSearch();
        updateHistoryTags();
    }

    /**
     * Shows or hides the search history tags: both history views are
     * hidden when the stored history is null or empty, otherwise a new adapter is built from the
     * current list.
     */
    private void updateHistoryTags(){
        List<String> history = AppPrefs.getSearchHistory();
        if(history==null||history.size()==0){
            historyFlowLayout.setVisibility(View.GONE);
            historyTopLayout.setVisibility(View.GONE);
        }else {
            historyFlowLayout.setVisibility(View.VISIBLE);
            historyTopLayout.setVisibility(View.VISIBLE);
            historyFlowLayout.setAdapter(new TagAdapter<String>(history) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tv_flowlayout,historyFlowLayout,false);
                    // Tags longer than seven characters are cut for display only. For example, a
                    // ten-character keyword shows its first seven characters plus "...", while a
                    // tap still searches the full stored string.
                    if(s.length()>7) {
                        tv.setText(s.substring(0, 7) + "...");
                    }else{
                        tv.setText(s);
                    }
                    return tv;
                }
            });
        }
    }

    @Override
    public void configViews() {
        searchInput = (EditText) findViewById(R.id.et_search_content);
        clearInputView = findViewById(R.id.iv_clear_input);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        hitList = (RecyclerView) findViewById(R.id.rv_hit);
        resultList = (RecyclerView) findViewById(R.id.rv_rst);
        refreshLayout = (RefreshLoadLayout) findViewById(R.id.rll_rst);
        noDataView = (NoDataView) findViewById(R.id.view_no_data);
        historyFlowLayout = (TagFlowLayout)findViewById(R.id.flowlayout);
        historyTopLayout = (RelativeLayout)findViewById(R.id.rl_flowtop);
        clearHistoryView = (ImageView) findViewById(R.id.iv_clear_histroy);


        // add listener
        clearInputView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        clearHistoryView.setOnClickListener(this);


        // 热门搜索
        hotAdapter = new SearchAdapter(this, hitList);
        hotAdapter.setListener(this);
        hitList.setAdapter(hotAdapter);

        // 搜索结果
        resultAdapter = new SearchResultAdapter(this, resultList);
        resultAdapter.setOnSearchEventListener(this);
        resultList.setAdapter(resultAdapter);

        // search
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(1);
                    return true;
                }
                return false;
            }
        });

        // 输入联想
        textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    // An emptied input hides the list entirely, including any results shown
                    // before.
                    showSuggestions(null);
                } else {
                    loadSuggestions(s.toString());
                }
            }
        };
        searchInput.addTextChangedListener(textWatcher);
        // Second watcher that only toggles the clear icon. It is not removed by performSearch, so
        // the icon still matches programmatic text changes.
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString())){
                    clearInputView.setVisibility(View.GONE);
                }else{
                    clearInputView.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Regaining focus reloads suggestions for the current text, which replaces any
                // search results shown in the shared list.
                if(hasFocus){
                    loadSuggestions(searchInput.getText().toString());
                }
            }
        });

        // 历史记录
        historyFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Reads the history again and indexes it by tag position. This matches because
                // updateHistoryTags rebuilds the tags from the same stored list after every
                // change.
                performSearch(AppPrefs.getSearchHistory().get(position));
                return true;
            }
        });


        refreshLayout.setRefreshLoadListener(new RefreshLoadLayout.RefreshLoadListener() {
            @Override
            public void onRefresh() {
                search(1);
                // The refresh indicator is dismissed after a fixed 600 ms, whether or not the
                // search request has finished.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshLoad();
                    }
                },600);
            }

            @Override
            public void onLoadMore() {
                // Requests the page after the last non-empty one. If the input is empty, search
                // only shows a toast, and the indicator still closes after the delay.
                search(pn+1);
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshLoad();
                    }
                },600);
            }
        });


    }


    private void loadHotSearch() {
        NovelApi.getInstance().getHotSearch().subscribe(new EmptyResultSubscriber<HotSearchs>() {

            @Override
            public void onSuccess(HotSearchs newData) {
                // Only a successful, non-empty response replaces the list and the cache; otherwise
                // the cached or current list stays.
                if (newData.code == 200 && newData.rows != null && newData.rows.size() > 0) {
                    hotAdapter.setHotSearchs(newData.rows);
                    // 存到本地
                    AppPrefs.saveSearchHot(newData);
                }
            }
        });
    }

    /**
     * 输入联想
     *
     * @param keyword 搜索文本
     */
    private void loadSuggestions(final String keyword) {
        // Skips the request for empty input and hides the list instead.
        if (TextUtils.isEmpty(keyword)) {
            showSuggestions(null);
            return;
        }

        NovelApi.getInstance().getAutocompletes(keyword).subscribe(new EmptyResultSubscriber<AutoCompletes>() {
            @Override
            public void onSuccess(AutoCompletes newData) {
                if (newData.code == 200 && newData.rows != null && newData.rows.size() > 0) {
                    // The input may have been cleared while the request was out. Checking it here
                    // keeps stale suggestions from reappearing; an empty or failed response leaves
                    // the view unchanged.
                    if(TextUtils.isEmpty(searchInput.getText().toString())){
                        showSuggestions(null);
                    }else {
                        showSuggestions(newData.rows);
                    }
                }
            }
        });

    }

    /**
     * 执行搜索
     */
    private void search(final int page) {
        // Every page request re-reads the input, so load-more pages use whatever text is in the
        // box now, not the text of the first page.
        String content = searchInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show("请输入内容");
            return;
        }


        // 收起键盘 && hide
        resetInput(false, true);
        // 历史记录 && show
        AppPrefs.addSearchHistory(content);
        // The keyword has just been added to stored history, so the tags are rebuilt to show it
        // before the request is sent.
        updateHistoryTags();

        showLoading();
        NovelApi.getInstance().search(content,page).subscribe(new EmptyResultSubscriber<SearchResults>() {

            @Override
            public void onSuccess(SearchResults newData) {
                if (newData.code == 200 && newData.rows != null && newData.rows.size() > 0) {
                    // If the user cleared the input while waiting, the results are hidden and pn
                    // is left unchanged.
                    if(TextUtils.isEmpty(searchInput.getText().toString())){
                        showResults(null);
                    }else {
                        // pn changes only here, on a non-empty page. Page 1 replaces the list,
                        // while later pages are added to the end.
                        pn = page;
                        if(page==1){
                            showResults(newData.rows);
                        }else{
                            appendResults(newData.rows);
                        }
                    }
                } else {
                    // An empty first page hides the earlier results and shows the no-data view; an
                    // empty later page means there are no more results.
                    if(page==1){
                        showResults(null);
                        noDataView.setVisibility(View.VISIBLE);
                    }else{
                        ToastUtils.show("已经到底部了");
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                // A failure changes neither pn nor the list; the loading indicator is still hidden
                // in onFinish.
                ToastUtils.show("网络异常");
            }

            @Override
            public void onFinish(boolean success, SearchResults searchResults, Throwable e) {
                super.onFinish(success, searchResults, e);
                // Calling the superclass first keeps the base subscriber's finish handling, and
                // hideLoading balances the showLoading called before the request.
                hideLoading();
            }
        });

    }

    /**
     * clearText empties the input. hideKeyboard drops focus and hides the keyboard; this is skipped
     * if the window has no decor view yet.
     */
    private void resetInput(boolean clearText, boolean hideKeyboard) {
        if (clearText) {
            // Setting empty text fires both watchers, which hide the list and the clear icon.
            searchInput.setText("");
        }
        if (hideKeyboard) {
            searchInput.clearFocus();
            // peekDecorView returns null rather than creating a decor view, so the keyboard call
            // is skipped if no window content exists yet.
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Always hides the no-data view. The search callback therefore has to set it visible after
     * calling this with null, or it would be hidden again.
     */
    private void showResults(List<Books.Book> result) {

        noDataView.setVisibility(View.GONE);
        if (result != null && result.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            resultAdapter.setSearchRst(result);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No visibility change here: appending only happens after page 1 has already made the list
     * visible.
     */
    private void appendResults(List<Books.Book> result) {
        resultAdapter.addSearchRst(result);
    }

    /**
     * Uses the same adapter and layout as search results, so showing suggestions replaces the
     * results on screen.
     */
    private void showSuggestions(List<AutoCompletes.AutoComplete> suggestions) {
        noDataView.setVisibility(View.GONE);
        if (suggestions != null && suggestions.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            resultAdapter.setAutoComplete(suggestions);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return "搜索页面";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_input:
                resetInput(true, false);
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_clear_histroy:
                // Stored history is cleared first, so updateHistoryTags finds an empty list and
                // hides both history views.
                AppPrefs.clearSearchHistory();
                updateHistoryTags();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so the exit animation reverses the entry transition set in
        // start.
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
    public void refreshHotSearch() {
        loadHotSearch();
    }

    @Override
    public void performSearch(String hotKey) {
        // Detaching the suggestion watcher stops setText from starting a suggestion request, whose
        // late response could overwrite the search results in the shared list.
        searchInput.removeTextChangedListener(textWatcher);
        searchInput.setText(hotKey);
        search(1);
        // Reattached after search has been sent, so typing afterwards brings suggestions back.
        searchInput.addTextChangedListener(textWatcher);
    }
}

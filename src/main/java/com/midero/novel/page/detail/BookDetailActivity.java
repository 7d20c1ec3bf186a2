/*
 * Shows one book's detail page: header info, recommendation and comment lists in a recycler, a
 * right-hand catalog drawer, and bottom buttons for shelf, download and reading. The book id from
 * the launching intent drives every request; loadBookDetail fills the shared book field, and the
 * share, read and download actions do nothing while it is still null. Comments, catalog and
 * download state are loaded separately and refreshed by EventBus subscribers that filter on
 * bookId. Scrolling the detail list switches the title bar between a transparent style over the
 * header image and an opaque style showing the book name.
 */
package com.midero.novel.page.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.gyf.barlibrary.ImmersionBar;
import com.midero.novel.BaseActivity;
import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.BookDetailWrapper;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.GetCommentsResp;
import com.midero.novel.bean.RedPaketResp;
import com.midero.novel.bean.support.DownloadMessage;
import com.midero.novel.bean.support.RedPagerEvent;
import com.midero.novel.bean.support.RefreshCollectionListEvent;
import com.midero.novel.bean.support.RefreshCommentEvent;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.manager.UserManager;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.TitleView;
import com.midero.novel.page.buy.BuyChaptersDialog;
import com.midero.novel.page.detail.dialog.CommentOptionsDialog;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.myaccount.RedPaperDialog;
import com.midero.novel.page.read.ReadActivity;
import com.midero.novel.page.share.UmShareDialog;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.utils.CommonUtils;
import com.midero.novel.utils.CountdownUtil;
import com.midero.novel.utils.ImageLoaderHelper;
import com.midero.novel.utils.RecyclerViewUtils;
import com.midero.novel.utils.ToastUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 详情页
 */
public class BookDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent key read back in getLayoutId and onNewIntent; when it is absent the id defaults to 0,
     * and loadCatalogs then skips its request.
     */
    private static final String EXTRA_BOOK_ID = "BOOK_ID";
    /**
     * Null until loadBookDetail succeeds, and reset to null in onNewIntent, so a stale book is
     * never shared, read or downloaded while the next one loads.
     */
    private Books.Book book;
    private int bookId;
    /**
     * Set from the "writecom" extra and acted on once, in initDatas.
     */
    private boolean writeComment = false;

    protected DrawerLayout drawerLayout;

    protected View topView;
    protected TitleView titleView;

    protected RecyclerView detailRecycler;

    protected TextView downloadText;
    protected TextView collectText;
    protected View readButton;

    protected RecyclerView catalogRecycler;
    protected TextView catalogSortText;
    protected ImageView catalogSortIcon;
    protected TextView drawerStatusText;

    protected SimpleDraweeView topImage;
    protected SimpleDraweeView coverImage;
    protected TextView bookNameText;
    protected TextView authorText;
    protected TextView descText;
    protected TextView introText;
    protected View statusLayout;
    protected TextView statusText;
    protected TextView updateText;
    protected ImageView spreadIcon;

    protected DetailAdapter detailAdapter;
    protected CatalogAdapter catalogAdapter;
    protected LinearLayoutManager catalogLayoutManager;

    /**
     * Intro collapse state: false shows 3 lines with a down arrow, true shows up to 1000 lines
     * with an up arrow.
     */
    protected boolean expanded = false;

    /**
     * The slide-in from the right is mirrored by the slide-out in finish().
     */
    public static void start(Activity context, int bookId) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }

    /**
     * 写评论用的
     */
    public static void start(Activity context, int bookId, boolean writeComment) {
        // Same as start(Activity, int), plus the "writecom" flag that makes initDatas open the
        // comment dialog or, if logged out, the login page.
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra("writecom", writeComment);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }

    @Override
    public int getLayoutId() {
        // The extras are read while the layout id is chosen; missing extras fall back to 0 and
        // false.
        bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 0);
        writeComment = getIntent().getBooleanExtra("writecom", false);
        return R.layout.activity_book_detail;
    }

    @Override
    public void configViews() {
        drawerLayout = findViewById(R.id.dl_catalog);

        topView = findViewById(R.id.top_view);

        titleView = findViewById(R.id.view_title);

        detailRecycler = findViewById(R.id.rv_detail);

        downloadText = findViewById(R.id.tv_download);
        collectText = findViewById(R.id.tv_collect);
        readButton = findViewById(R.id.tv_read);

        catalogRecycler = findViewById(R.id.rv_catalog);
        catalogSortText = findViewById(R.id.tv_catalog_sort);
        catalogSortIcon = findViewById(R.id.iv_catalog_sort);
        drawerStatusText = findViewById(R.id.tv_drawer_status);

        // Routes the bottom buttons and catalog sort controls to onClick.
        bindClickListeners();

        detailAdapter = new DetailAdapter(this, bookId, detailRecycler);
        detailRecycler.setAdapter(detailAdapter);

        // Inflated with the recycler as parent but not attached, so it gets recycler layout params
        // before the adapter adds it as a header.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_detail, detailRecycler, false);
        detailAdapter.addHeaderView(headerView);
        topImage = headerView.findViewById(R.id.iv_top);
        coverImage = headerView.findViewById(R.id.iv_book_cover);
        bookNameText = headerView.findViewById(R.id.tv_book_name);
        authorText = headerView.findViewById(R.id.tv_book_author);
        descText = headerView.findViewById(R.id.tv_book_desc);
        introText = headerView.findViewById(R.id.tv_book_intro);
        statusLayout = headerView.findViewById(R.id.ll_status);
        statusText = headerView.findViewById(R.id.tv_book_status);
        updateText = headerView.findViewById(R.id.tv_book_update);
        spreadIcon = headerView.findViewById(R.id.iv_spread);

        catalogLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        catalogRecycler.setLayoutManager(catalogLayoutManager);
        catalogAdapter = new CatalogAdapter(this);
        catalogRecycler.setAdapter(catalogAdapter);

        RecyclerViewUtils.configure(catalogRecycler);

        // Posted so the image has been laid out and its width and height are known; the overlay
        // drawable is drawn over the blurred cover at the image's full size.
        topImage.post(new Runnable() {
            @Override
            public void run() {
                int width = topImage.getWidth();
                int height = topImage.getHeight();
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.fg_detail_top, getTheme());
                drawable.setBounds(0, 0, width, height);
                topImage.getOverlay().add(drawable);
            }
        });

        // Locked closed so a swipe cannot open the drawer; it only opens from the status row, and
        // the listener below unlocks it while open so it can be swiped shut, then locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        titleView.setOnClickLeftListener(new TitleView.OnClickLeftListener() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });
        titleView.setOnClickRightListener(new TitleView.OnClickRightListener() {
            @Override
            public void onClickRight() {
                // Sharing needs the loaded book; the link is the share base URL followed by the
                // book id.
                if (book == null) return;
                new UmShareDialog(BookDetailActivity.this, Constant.SHAREBOOKURL + book.book_id, book.book_name, book.intro).show();
            }
        });

        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state; 1000 lines acts as unlimited for the intro.
                expanded = !expanded;
                if (expanded) {
                    spreadIcon.setImageResource(R.drawable.top_arrow);
                    introText.setMaxLines(1000);
                } else {
                    spreadIcon.setImageResource(R.drawable.bottom_arrow);
                    introText.setMaxLines(3);
                }
            }
        });

        detailRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Starts true because the list begins at its top; it makes the switch to the opaque
            // style happen once each time the list leaves the top.
            private boolean atTop = true;

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is false only at the top. Example: from the top, the
                // first downward scroll sets atTop false and posts the opaque style, later scrolls
                // post nothing, and returning to the top posts the transparent style again.
                if (!recyclerView.canScrollVertically(-1)) {
                    atTop = true;
                    titleView.post(new Runnable() {
                        @Override
                        public void run() {
                            setStatusBarAlpha(0);
                            titleView.setTitle("");
                            titleView.setLeftSrc(R.drawable.ic_back_white);
                            titleView.setRightSrc(R.drawable.ic_share_white);
                        }
                    });
                } else if (atTop) {
                    atTop = false;
                    titleView.post(new Runnable() {
                        @Override
                        public void run() {
                            setStatusBarAlpha(1);
                            titleView.setTitle(book == null ? "" : book.book_name);
                            titleView.setLeftSrc(R.drawable.ic_back_black);
                            titleView.setRightSrc(R.drawable.ic_share_black);
                        }
                    });
                }
            }
        });
    }

    private void bindClickListeners() {
        findViewById(R.id.tv_download).setOnClickListener(this);
        findViewById(R.id.tv_collect).setOnClickListener(this);
        findViewById(R.id.tv_read).setOnClickListener(this);
        findViewById(R.id.tv_catalog_sort).setOnClickListener(this);
        findViewById(R.id.iv_catalog_sort).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The sort text and its arrow icon both toggle the catalog order.
        switch (view.getId()) {
            case R.id.tv_collect: doCollect(); break;
            case R.id.tv_download: doDownload(); break;
            case R.id.tv_read: doRead(); break;
            case R.id.iv_catalog_sort:
            case R.id.tv_catalog_sort: doSortCatalog(); break;
        }
    }

    private void doSortCatalog() {
        // The label shows the order the next tap gives: "倒序" while forward, "正序" while reversed. A
        // reversed layout puts the last item at the top, so scrolling to the last position shows
        // the newest chapters first.
        if (catalogLayoutManager.getReverseLayout()) {
            catalogLayoutManager.setReverseLayout(false);
            catalogSortText.setText("倒序");
            catalogSortIcon.setRotation(0);
            catalogLayoutManager.scrollToPosition(0);
        } else {
            catalogLayoutManager.setReverseLayout(true);
            catalogSortText.setText("正序");
            catalogSortIcon.setRotation(180);
            catalogLayoutManager.scrollToPosition(catalogAdapter.getItemCount() - 1);
        }
    }

    private void doRead() {
        // Reading needs the loaded book, which is passed to ReadActivity.
        if (book == null) return;
        ReadActivity.start(this, book);
    }

    private void doDownload() {
        // Downloading needs the loaded book and a logged-in user; a logged-out user is sent to
        // login and must tap again afterwards.
        if (book == null) return;
        if (!UserManager.INSTANCE.isLogin()) {
            ToastUtils.show("欲下载，请先登录");
            LoginActivity.Companion.start(this);
            return;
        }
        // The dialog gets a new list holding the catalog adapter's current chapters.
        List chapters = new ArrayList<>();
        chapters.addAll(catalogAdapter.getChapters());
        // Element 0 of the saved read position (the chapter) is passed to the dialog along with
        // the chapter list.
        int txtFontPatch = ReadSettings.getInstance().getReadPosition(book.book_id)[0];
        Dialog dialog = new BuyChaptersDialog(this, book, chapters, txtFontPatch, false);
        // Closing the dialog, whatever it did, resets the button text from the download queue
        // state.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDownloadButton(null);
            }
        });
        dialog.show();
    }

    private void doCollect() {
        // Toggles shelf membership by bookId. Removal works before the detail loads, but adding
        // needs the book object, so an early tap does nothing. The label is not changed here;
        // updateCollectView handles it.
        if (BookDownloadStore.INSTANCE.contains(bookId)) {
            BookDownloadStore.INSTANCE.remove(bookId);
        } else {
            if (book != null) {
                BookDownloadStore.INSTANCE.add(book);
            }
        }
    }



    @Override
    public void initDatas() {
        // Called directly with a null event, which updateCollectView ignores, to set the shelf
        // label before any event arrives.
        updateCollectView(null);
        loadBookDetail();
        loadComments();
        // When logged out, only the login page opens; nothing shown here reopens the comment
        // dialog after login.
        if (writeComment) {
            if (!UserManager.INSTANCE.isLogin()) {
                LoginActivity.Companion.start(BookDetailActivity.this);
            } else {
                new CommentOptionsDialog(bookId, this).show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the book id is re-read; writeComment keeps its earlier value. Clearing book blocks
        // the actions until the new detail loads, and the catalog is reloaded by onResume, which
        // follows.
        bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
        book = null;
        updateCollectView(null);
        loadBookDetail();
        loadComments();
        ((LinearLayoutManager) detailRecycler.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page, so the catalog and download label pick up changes made
        // while away, e.g. chapters bought from the reader.
        loadCatalogs();
        updateDownloadButton(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void updateDownloadButton(DownloadMessage msg) {
        // A null msg means "show queue state"; a message shows its text, and a finished one is
        // replaced by "下载" after 1500 ms. The view is checked again inside the delayed runnable.
        if (downloadText == null) return;
        if (msg != null) {
            downloadText.setText(msg.message);
            if (msg.isFinished) {
                downloadText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadText != null) {
                            downloadText.setText("下载");
                        }
                    }
                }, 1500);
            }
        } else {
            if (DownloadBookService.isInDownloadQueue(bookId)) {
                downloadText.setText("等待下载");
            } else {
                downloadText.setText("下载");
            }
        }
    }

    /**
     * 沉浸式透明度
     */
    private void setStatusBarAlpha(float alpha) {
        // Alpha 0 gives a transparent status bar over the header image; alpha 1 gives full
        // colorStatusBar, which is also applied to the title view.
        ImmersionBar.with(BookDetailActivity.this)
                .statusBarDarkFont(false)
                .addViewSupportTransformColor(titleView, R.color.colorStatusBar)
                .transparentStatusBar()
                .statusBarColorTransform(R.color.colorStatusBar)
                .statusBarAlpha(alpha)
                .init();
    }

    private void loadBookDetail() {
        // hideLoading runs in onFinish, so the loading view is dismissed on failure as well as
        // success.
        showLoading();
        NovelApi.getInstance().getNovelDetail(bookId).subscribe(new EmptyResultSubscriber<BookDetailWrapper>() {
            @Override
            public void onSuccess(BookDetailWrapper result) {
                // The book is stored before the header is filled, so the share, read and download
                // guards pass from here on.
                book = result.rows.bookInfo;
                showBookInfo(book);
                detailAdapter.setBookId(bookId);
                detailAdapter.setAllLike(result.rows.allLike);
                detailAdapter.setSimilar(result.rows.similar);
            }

            @Override
            public void onFinish(boolean success, BookDetailWrapper result, Throwable e) {
                super.onFinish(success, result, e);
                hideLoading();
            }
        });
    }

    private void loadComments() {
        // New and hot comments are two independent requests that may finish in either order; each
        // only updates its own section, and only on code 200.
        NovelApi.getInstance().getNewComments(bookId).subscribe(new EmptyResultSubscriber<GetCommentsResp>() {
            @Override
            public void onSuccess(GetCommentsResp result) {
                if (result.code == 200) {
                    detailAdapter.setBookId(bookId);
                    detailAdapter.setNewComments(result.getRows());
                }
            }
        });
        NovelApi.getInstance().getHotComments(bookId).subscribe(new EmptyResultSubscriber<GetCommentsResp>() {
            @Override
            public void onSuccess(GetCommentsResp result) {
                if (result.code == 200) {
                    detailAdapter.setBookId(bookId);
                    detailAdapter.setHotComments(result.getRows());
                }
            }
        });
    }

    private void showBookInfo(Books.Book book) {
        // Any status other than 0 is shown as finished. Example: status 0, category "玄幻", size 120
        // gives "连载 | 玄幻 | 120万".
        if (book == null) return;
        catalogAdapter.setBook(book);
        ImageLoaderHelper.INSTANCE.loadBlurImage(topImage, book.cover);
        ImageLoaderHelper.INSTANCE.load(coverImage, book.cover);
        bookNameText.setText(book.book_name);
        authorText.setText(book.author);
        descText.setText(String.format("%s | %s | %s",
                book.status == 0 ? "连载" : "完结",
                book.cate_name,
                book.size + "万"));
        introText.setText(book.intro);
        statusText.setText(book.status == 0 ? "连载" : "完结");
        updateText.setText(String.format("%s 更至%s", CountdownUtil.formatTime(book.last_uptime), book.last_name));
        // last_index is shown as the chapter total; status 1 and last_index 350 give "完结 本书共350章".
        drawerStatusText.setText(String.format("%s 本书共%d章", book.status == 0 ? "连载" : "完结", book.last_index));
    }

    private void loadCatalogs() {
        // An id of 0, from a missing extra, or below is not requested.
        if (bookId <= 0) return;
        NovelApi.getInstance().getCatalog(bookId).subscribe(new EmptyResultSubscriber<BookCatalogs>() {
            @Override
            public void onSuccess(BookCatalogs result) {
                catalogAdapter.setCatalogs(result.rows);
                // The catalog view is scrolled only when it has rows.
                if (catalogAdapter.getItemCount() > 0) {
                    catalogRecycler.scrollToPosition(0);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshComment(RefreshCommentEvent event) {
        // Events for other books are ignored, so comments reload only for this page's book.
        if (event.bookId == bookId) {
            loadComments();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCollectView(RefreshCollectionListEvent event) {
        // Driven by BookDownloadStore membership; the event itself is not read, so null is
        // accepted.
        if (BookDownloadStore.INSTANCE.contains(bookId)) {
            collectText.setText("移出书架");
        } else {
            collectText.setText("加入书架");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownloadMsg(DownloadMessage msg) {
        // Download progress for other books is ignored.
        if (bookId == msg.bookId) {
            updateDownloadButton(msg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showRedPacket(RedPagerEvent event) {
        // Waits 600 ms, then requests the reward only if this activity is in the foreground. Both
        // success branches mark the user as no longer new ("1"); only the branch that shows the
        // dialog also posts an account change.
        detailRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.INSTANCE.isForeground(BookDetailActivity.this, BookDetailActivity.class.getName())) {
                    NovelApi.getInstance().getRegReward().subscribe(new EmptyResultSubscriber<RedPaketResp>() {
                        @Override
                        public void onSuccess(RedPaketResp result) {
                            super.onSuccess(result);
                            if (result.code == 200) {
                                // the dialog is only shown for a reward of 2000 tickets
                                if (result.getRows().getTickets().equals("2000")) {
                                    new RedPaperDialog(BookDetailActivity.this, result.getRows().getTickets()).show();
                                    AppPrefs.setNewUser("1");
                                    EventPoster.postAccChange();
                                } else {
                                    AppPrefs.setNewUser("1");
                                }
                            }
                        }
                    });
                }
            }
        }, 600);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open catalog drawer and consumes the key; otherwise default
        // handling finishes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share SDK so the share dialog started from the title
        // bar receives its callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getPageName() {
        // Fixed name this page reports to BaseActivity.
        return "书籍详情页面";
    }
}

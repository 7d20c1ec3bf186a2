/*
 * Runs the native paged reader for one book and ties its menus, settings panels and system events
 * to a read view. start() records a history entry on an io thread, optionally seeds the saved
 * chapter and launches the screen. onCreate restores the book and chapter, configViews binds views
 * and initDatas posts loadCatalogs, which takes the catalog from the server or the cache.
 * setCatalogs then rebuilds the table of contents, theme list, bookmark list and read view before
 * loadChapter, and the read view reports back through readViewListener. Shared flags (menuHidden,
 * catalogsReady, pendingReload) coordinate the menu animations, the click handlers, the EventBus
 * subscribers and the reload after login or payment.
 */
package com.midero.novel.page.readx;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOverlay;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gyf.barlibrary.BarHide;
import com.gyf.barlibrary.ImmersionBar;
import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.XsApp;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.History;
import com.midero.novel.bean.HistoryResp;
import com.midero.novel.bean.ReadMode;
import com.midero.novel.bean.RedPaketResp;
import com.midero.novel.bean.support.BookMark;
import com.midero.novel.bean.support.BookMarkBean;
import com.midero.novel.bean.support.BookReadScheduleBean;
import com.midero.novel.bean.support.ChangeCatalogStatusEvent;
import com.midero.novel.bean.support.DownloadMessage;
import com.midero.novel.bean.support.PayAddBookShelf;
import com.midero.novel.bean.support.RecreateReadActivity;
import com.midero.novel.bean.support.RedPagerEvent;
import com.midero.novel.cache.AppConfig;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.BookMarkManager;
import com.midero.novel.cache.BookReadScheduleManager;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.cache.HistoryRepo;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.cache.ThemeUtils;
import com.midero.novel.manager.UserManager;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.page.buy.BuyChaptersDialog;
import com.midero.novel.page.dialog.CustomerServiceDialog;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.myaccount.RedPaperDialog;
import com.midero.novel.page.read.CommentAdapter;
import com.midero.novel.page.read.ReadActivity;
import com.midero.novel.page.read.ThemeAdapter;
import com.midero.novel.page.read.catalog.CatalogDialog;
import com.midero.novel.page.read.readmore.ReadMoreActivity;
import com.midero.novel.page.read.readmore.SpeakDialog;
import com.midero.novel.page.readsettings.ReadSettingsActivity;
import com.midero.novel.page.readx.menu.MoreMenu;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.page.readx.web.WebReadView;
import com.midero.novel.page.readx.web.readview.BaseReadViewX;
import com.midero.novel.page.readx.web.readview.EmulationReadViewX;
import com.midero.novel.page.readx.web.readview.PaperReadViewX;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.utils.AnimatorEndListener;
import com.midero.novel.utils.LogUtils;
import com.midero.novel.utils.ScreenUtils;
import com.midero.novel.utils.ToastUtils;
import com.midero.novel.utils.CommonUtils;
import com.midero.novel.utils.speech.SpeechManager;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ReadXActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the serialized book in both the launch Intent extras and the saved instance state;
     * onCreate tries the Intent first and the Bundle second.
     */
    public static final String BOOK_KEY="BOOK";
    /**
     * Passes chapter -1, so the stored reading position is left untouched.
     */
    public static void start(Context context , Books.Book book){
        start(context,book,-1);
    }
    /**
     * A positive chapter is saved as the chapter progress before launch, so onCreate reads it back
     * as the starting chapter. With -1 or 0 the stored progress is kept. A null book shows a toast
     * and opens nothing.
     */
    public static void start(Context context , final Books.Book book,int chapter){
        if(book==null){
            ToastUtils.show("所看书籍不存在");
            return;
        }
        //编号小于10000000的书籍由ReadActivity打开
        if(book.book_id<10000000){
            ReadActivity.start(context,book,chapter);
            return;
        }
        // Raw list that ends up holding the one History built in doOnNext; the flatMap stage sends
        // this whole list to the server rather than the value flowing through the stream.
        final List histories=new ArrayList();
        if(chapter>0){
            ReadSettings.getInstance().saveReadPosition(book.book_id,chapter,0,0);
        }
        // Only positive ids are synced; negative ids, which loadCatalogs treats as locally
        // imported books, and an id of 0 skip the history request but still open the reader.
        if(book.book_id>0){
            // Observable.just is subscribed on the caller's thread, and observeOn moves the
            // History build and the sync onto the io scheduler, so launching the activity below
            // never waits for them.
            Observable.just(null).observeOn(Schedulers.io()).doOnNext(new Action1<Object>() {

                @Override
                public void call(Object o) {
                    History history1=new History();
                    history1.book_id=book.book_id;
                    history1.book_name=book.book_name;
                    history1.author=book.author;
                    history1.status=book.status;
                    history1.cate_name=book.cate_name;
                    history1.cover=book.cover;
                    history1.intro=book.intro;
                    // read_time is stored in whole seconds: milliseconds times 0.001, truncated by
                    // the long cast, e.g. 12,345,678 ms becomes 12,345.
                    history1.read_time=(long)(System.currentTimeMillis()*0.001);
                    histories.add(history1);
                }
            }).flatMap(new Func1() {

                @Override
                public Object call(Object t) {
                    // The emitted value is ignored; syncHistory builds the request only from the
                    // captured histories list.
                    return syncHistory(t);
                }
                public Observable<HistoryResp> syncHistory(Object value) {
                    return HistoryRepo.INSTANCE.syncWithServer(histories, null, 1, null);
                }
            }).subscribe(new EmptyResultSubscriber<HistoryResp>());
        }
        // The screen opens straight away, even before the history stream emits. The context must
        // be an Activity, because it is cast for the transition call that follows.
        context.startActivity(new Intent(context, ReadXActivity.class)
                .putExtra(BOOK_KEY, book));
        ((Activity) context).overridePendingTransition(R.anim.stay_1, R.anim.stay_1);
    }

    /**
     * book and currentChapter are filled in before super.onCreate, so any setup that runs from it
     * already has them. If no book arrives, reading book.book_id throws, the catch drops the
     * exception and currentChapter keeps its initial value of 1.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // 获取书籍的相关信息
            book = (Books.Book) getIntent().getSerializableExtra(BOOK_KEY);
            // Falls back to the saved state only when the Intent carries no book.
            if (book == null && savedInstanceState != null) {
                book = (Books.Book) savedInstanceState.getSerializable(BOOK_KEY);
            }
            // Marks this book as the one being read; every path through finish() clears the mark
            // again with null.
            AppPrefs.setDuringReadBook(book);
            // Element 0 of the stored reading position is the chapter; a positive chapter passed
            // to start() was written there just before launch.
            currentChapter= ReadSettings.getInstance().getReadPosition(book.book_id)[0];
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the book so that onCreate can still find it in the Bundle if the Intent no longer
     * holds it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (book != null) {
            outState.putSerializable(BOOK_KEY, book);
        }
    }
    /**
     * Besides returning the layout, this starts speech initialisation and applies the eye-shield
     * overlay, so whatever asks for the layout also triggers both.
     */
    @Override
    public int getLayoutId() {
        SpeechManager.init();
        updateEyeShield();
        return R.layout.activity_readx;
    }


    /**
     * Looks up every view the activity uses, sends the listed buttons to onClick and wires the two
     * tap handlers. initDatas and later steps dereference these fields, so they depend on this
     * method having run first.
     */
    @Override
    public void configViews() {
        webReadView=(WebReadView)findViewById(R.id.mWebReadView);
        backButton=(ImageView)findViewById(R.id.ivBack);
        readWidgetLayout=(FrameLayout) findViewById(R.id.flReadWidget);
        topBar= (LinearLayout) findViewById(R.id.llBookReadTop);
        tocTitleView= (TextView) findViewById(R.id.tvBookReadTocTitle);
        readModeView= (ImageView) findViewById(R.id.tvBookReadMode);
        reportWrongView= findViewById(R.id.tvReportWrong);
        tocLayout= (LinearLayout) findViewById(R.id.llBookReadToc);
        bottomBar = (LinearLayout) findViewById(R.id.llBookReadBottom);
        rootLayout= (RelativeLayout) findViewById(R.id.rlBookReadRoot);
        downloadProgressView= (TextView) findViewById(R.id.tvDownloadProgress);
        aaSetLayout= (LinearLayout) findViewById(R.id.rlReadAaSet);
        lightnessBar= (SeekBar) findViewById(R.id.seekbarLightness);
        markLayout= (LinearLayout) findViewById(R.id.rlReadMark);
        markList= (RecyclerView) findViewById(R.id.lvMark);
        eyeShieldView= (TextView) findViewById(R.id.tv_eyeshield);
        themeList= (RecyclerView) findViewById(R.id.gvTheme);
        fullScreenButton= (ImageView) findViewById(R.id.iv_full_screen_menu);
        guideView = findViewById(R.id.flReadGuide);
        bindClickListeners();

        // The dialog is created empty here; setupTocDialog fills its adapter once a catalog
        // arrives, and several callbacks use tocDialog.getAdapter() in between.
        tocDialog = new CatalogDialog(this);

        // A tap on the bare frame flips the menu; taps that land on the read view come through
        // readViewListener instead.
        readWidgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);

                // showGuide only shows the guide while getGuideState(3) is not 1, so storing 1
                // here hides it for later visits too.
                AppPrefs.setGuideState(3, 1);
            }
        });
    }
    /**
     * Shows the title, paints the stored theme and schedules the catalog load. The load is posted
     * to readWidgetLayout so it runs on a later main-loop turn, after the frame has had a chance
     * to be measured; setupReadView sizes the read view from that frame's width and height.
     */
    @Override
    public void initDatas() {
        tocTitleView.setText(book.book_name);
        themeIndex = ReadSettings.getInstance().getThemeId();
        // The background is applied directly because applyReadSettings would dereference
        // themeAdapter, which stays null until setupThemeList runs inside setCatalogs.
        ThemeUtils.applyThemeBackground(rootLayout, themeIndex, true);
        BookDownloadStore.INSTANCE.markOpened(book.book_id);
        tocTitleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A one-second delayed refresh of the collection list, posted after markOpened has
                // been called for this book.
                EventPoster.postRefreshCollectionList();
            }
        }, 1000);
        try {
            readWidgetLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadCatalogs();
                }
            });
        } catch (Exception e) {

        }
    }
    /**
     * The time kept here is read back in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Milliseconds spent between onStart and onStop, e.g. start at 10,000 and stop at 70,000
        // passes 60,000 to saveReadTime.
        long readTime = System.currentTimeMillis() - resumeTime;
        AppConfig.INSTANCE.saveReadTime(readTime);
    }

    /**
     * Re-applies preferences that may have changed while another screen was on top, such as the
     * settings screen opened from the menu or the login screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 设置阅读界面模式
        if (readView != null) {
            readView.updateNightMode();
        }
        // 显示/隐藏全屏模式按钮
        if (ReadSettings.getInstance().isFullScreenMenu()) {
            fullScreenButton.setVisibility(View.VISIBLE);
        } else {
            fullScreenButton.setVisibility(View.GONE);
        }
        // Screen-on is only switched on here, and onPause switches it off, so the flag is in
        // effect only while the reader is in the foreground.
        if (AppPrefs.isKeepScreenOn()) {
            ScreenUtils.keepScreenOn(this, true);
        }
        if (AppPrefs.isScreenRotationLock()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }
        // Returning to the screen can bring the system bars back, so a hidden menu re-hides them
        // without animation.
        if (menuHidden) {
            hideBars();
        }
        // pendingReload is set by checkLogin and by the download dialog's need-pay callback. It is
        // cleared before loading, so each request causes only one catalog reload.
        if (pendingReload) {
            pendingReload = false;
            loadCatalogs();
        }
    }

    // 书籍目录下载相关
    private void loadCatalogs() {
        // 本地导入书籍直接读取缓存目录
        if (book.book_id < 0) {
            // Local books never contact the server; their catalog comes only from the cache.
            setCatalogs(CacheManager.getInstance().loadCatalogs(book.book_id));
        } else {
            // The loading state is cleared by readViewListener.onLoadFinished once the read view
            // finishes a load.
            showLoading();
            NovelApi.getInstance().getCatalog(book.book_id)
                    .subscribe(new EmptyResultSubscriber<BookCatalogs>() {
                        @Override
                        public void onSuccess(BookCatalogs resp) {
                            final List<BookCatalogs.BookCatalog> chapters = resp.rows;
                            // A non-empty server list is shown and written to the cache. A null or
                            // empty list falls back to the cached catalog, and so does a failure
                            // below.
                            if (chapters != null && !chapters.isEmpty()) {
                                setCatalogs(chapters);
                                CacheManager.getInstance().saveCatalogs(book.book_id, chapters);
                            } else {
                                setCatalogs(CacheManager.getInstance().loadCatalogs(book.book_id));
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            setCatalogs(CacheManager.getInstance().loadCatalogs(book.book_id));
                        }
                    });
        }
    }

    /**
     * catalogsReady works as a one-shot gate: a call loads only while it is false and then sets it
     * true, so repeated calls are ignored. Every caller that wants a fresh load (setCatalogs, the
     * chapter picker and page-turn codes 4 and 5) first resets it to false. The onClick actions
     * that need content check the same flag.
     */
    public synchronized void loadChapter(int index) {
        if (!catalogsReady) {
            // The bars are hidden without animation, so the first chapter opens full screen.
            hideBars();
            catalogsReady = true;
            currentChapter=index;
            // When no read view exists yet, the index is still recorded in currentChapter.
            if(readView!=null){
                readView.loadPage(currentChapter);
            }
        }
    }

    /**
     * Called after every finished load, so the guide keeps returning until its tap handler stores
     * state 1.
     */
    private void showGuide() {
        if (AppPrefs.getGuideState(3) != 1) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setBackgroundResource(R.drawable.read_guide);
        }
    }

    /**
     * Rebuilds the whole reading setup from a catalog. A null or empty list only clears the stored
     * catalog, and nothing is rebuilt, so any existing read view stays as it is. maxChapter
     * becomes the largest index field, starting from 1: indices 1 to 120 give 120, and a list
     * whose indices are all at most 1 gives 1.
     */
    public void setCatalogs(List<BookCatalogs.BookCatalog> chapters) {
        this.catalogs.clear();
        if (chapters != null && !chapters.isEmpty()) {
            this.catalogs.addAll(chapters);
            maxChapter=1;
            for(BookCatalogs.BookCatalog b:catalogs){
                if(b.index>maxChapter){
                    maxChapter=b.index;
                }
            }
            // Reopens the gate so that the loadChapter call at the end really loads.
            catalogsReady = false;
            setupTocDialog();
            setupThemeList();
            setupMarkList();
            // Must come after setupThemeList, because setupReadView calls applyReadSettings, which
            // uses themeAdapter.
            setupReadView();
            // A saved chapter past the end of the catalog is clamped. For example, a saved chapter
            // 150 with maxChapter 120 opens chapter 120, shows the menu and opens the table of
            // contents so the reader can pick.
            if(currentChapter>maxChapter){
                showMenu();
                currentChapter=maxChapter;
                tocDialog.getAdapter().setCurrentChapter(currentChapter);
                tocLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The click is posted so it runs after this method, and it reaches
                        // onClick's llBookReadToc case, which shows tocDialog.
                        tocLayout.performClick();
                    }
                });
            }
            loadChapter(currentChapter);
            // With a null message, the download label appears only while the menu is visible and
            // the book is waiting in the download queue.
            updateDownloadProgress(null);
        }
    }
    private void setupTocDialog() {
        // The adapter receives the same catalogs list object that this activity fills, together
        // with the current chapter to highlight.
        tocDialog.getAdapter().setData(book.book_id, currentChapter, catalogs);
        // Picking a chapter closes the dialog, resets the gate so loadChapter does not ignore the
        // request, loads the chapter and slides the menu away.
        tocDialog.getAdapter().setOnChapterSelected(new Function2<Dialog, Integer, Unit>() {
            @Override
            public Unit invoke(Dialog dialog, Integer index) {
                dialog.dismiss();
                currentChapter=index;
                tocDialog.getAdapter().setCurrentChapter(currentChapter);
                catalogsReady = false;
                loadChapter(currentChapter);
                hideMenu();
                return null;
            }
        });
    }

    /**
     * A CommentAdapter used here to list bookmarks; refreshMarks checks it for null because it
     * exists only after the first non-empty catalog.
     */
    private CommentAdapter markAdapter;
    private void setupMarkList() {
        markList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        markAdapter = new CommentAdapter(this);
        // A tapped bookmark moves the read view to {chapter, start, end}, the same order that
        // getReadPos returns and tvAddMark saves.
        markAdapter.setOnItemClickListener(new Function1<BookMarkBean, Unit>() {
            @Override
            public Unit invoke(BookMarkBean bookMarkBean) {
                if(readView!=null){
                    readView.setPosition(new int[]{bookMarkBean.getChapter(),bookMarkBean.getStartPos(),bookMarkBean.getEndPos()});
                }
                hideMenu();
                return null;
            }
        });

        markList.setAdapter(markAdapter);
    }

    /**
     * The eye-shield drawable currently on the window overlay; it is kept so it can be removed
     * later and is nulled once removed.
     */
    private Drawable eyeOverlay;
    /**
     * Created and added only once, because setupThemeList runs again on every non-empty catalog
     * and each addItemDecoration call would add another copy of the spacing.
     */
    private RecyclerView.ItemDecoration itemDecoration = null;
    private ThemeAdapter themeAdapter;
    /**
     * Sets up the brightness bar (range 0 to 100, starting at the stored brightness), the
     * horizontal theme picker and the eye-shield label colour.
     */
    private void setupThemeList() {
        lightnessBar.setMax(100);
        lightnessBar.setOnSeekBarChangeListener(new BrightnessListener());
        lightnessBar.setProgress(ReadSettings.getInstance().getBrightness());
        themeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (itemDecoration == null) {
            itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    //设置左右间距
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.left = ScreenUtils.dpToPx(10F);
                    }
                    outRect.right = ScreenUtils.dpToPx(10F);
                }
            };
            themeList.addItemDecoration(itemDecoration);
        }
        themeAdapter = new ThemeAdapter(this);
        themeAdapter.setData(ThemeUtils.buildThemeList(themeIndex));
        themeAdapter.setSelectedTheme(themeIndex);
        themeList.setAdapter(themeAdapter);
        //点击切换阅读背景
        themeAdapter.setOnThemeSelected(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(final Integer index) {
                // Theme 5 opens a colour picker instead of applying at once, and the settings
                // panel is hidden first.
                if (index == 5) {
                    gone(aaSetLayout);

                    // The picker opens on the stored custom colour.
                    AmbilWarnaDialog colorPickView = new AmbilWarnaDialog(ReadXActivity.this, ReadSettings.getInstance().getCustomColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {

                        @Override
                        public void onCancel(AmbilWarnaDialog alertDialog) {

                        }

                        // ambilwarna 2.0.1's picker has no reset button to call this.
                        public void resetColors(AmbilWarnaDialog dialog) {
                            // 恢复默认背景和字体颜色
                            ReadSettings.getInstance().setThemeId(3);
                            ReadSettings.getInstance().setCustomColor(Color.WHITE);
                            applyReadSettings();
                            ReadSettings.getInstance().setTextColor(ContextCompat.getColor(ReadXActivity.this,
                                    R.color.chapter_content_day));
                            if (readView != null) {
                                readView.setTextColor(ContextCompat.getColor(ReadXActivity.this,
                                        R.color.chapter_content_day),
                                        ContextCompat.getColor(ReadXActivity.this,
                                        R.color.chapter_title_day));
                            }
                        }

                        @Override
                        public void onOk(AmbilWarnaDialog colorPickView, int color) {
                            // ambilwarna 2.0.1 picks one colour, taken as the background.
                            applyColor(colorPickView, color, 0);
                        }

                        public void applyColor(AmbilWarnaDialog colorPickView, int color, int which) {
                            // Colours picked in night mode are ignored. With which 0 the colour
                            // is stored as the background; any other value is stored as the
                            // text colour and also used for titles.
                            if (!AppPrefs.isNightMode()) {
                                //背景颜色
                                if (which == 0) {
                                    // The chosen index, 5 here, is stored with the colour, so
                                    // applyReadSettings then reads theme 5 back.
                                    ReadSettings.getInstance().setThemeId(index);
                                    ReadSettings.getInstance().setCustomColor(color);
                                    applyReadSettings();
                                } else {
                                    //字体颜色
                                    Log.e("color", color + "");
                                    ReadSettings.getInstance().setTextColor(color);

                                    if (readView != null) {
                                        readView.setTextColor(color, color);
                                    }
                                }
                            }
                        }

                    });

                    colorPickView.show();
                } else {
                    // Every other theme is stored and applied immediately.
                    ReadSettings.getInstance().setThemeId(index);
                    applyReadSettings();
                }

                return null;
            }
        });
        //设置眼睛保护
        if (AppPrefs.isEyeShield()) {
            eyeShieldView.setTextColor(Color.parseColor("#ff0000"));
        } else {
            eyeShieldView.setTextColor(Color.parseColor("#aaaaaa"));
        }
    }
    /**
     * Null until the first non-empty catalog, so every use checks it. setupReadView replaces it
     * with a new instance on each catalog load.
     */
    private BaseReadViewX readView;
    /**
     * One receiver instance is registered in setupReadView and unregistered in onDestroy.
     */
    private BatteryReceiver batteryReceiver = new BatteryReceiver();
    /**
     * Flip style 1 builds a PaperReadViewX and any other style builds an EmulationReadViewX. Both
     * are sized to the frame and share the catalogs list, the listener and the web view.
     */
    private void setupReadView() {
        int w = readWidgetLayout.getWidth();
        int h = readWidgetLayout.getHeight();
        if (AppPrefs.getFlipStyle() == 1) {
            readView = new PaperReadViewX(
                    this, w, h,  book.book_id, catalogs, readViewListener,webReadView);
        } else {
            readView = new EmulationReadViewX(
                    this, w, h,  book.book_id, catalogs,readViewListener,webReadView);
        }

        // readView is already assigned, so applyReadSettings styles the new view before it is
        // attached.
        applyReadSettings();
        // Any read view from an earlier catalog load is removed, so the frame holds one view at a
        // time.
        readWidgetLayout.removeAllViews();
        readWidgetLayout.addView(readView);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // right away. TIME_TICK also wakes the receiver, but onReceive acts only on the battery
        // action.
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * Callbacks from the read view into the activity: loading state, taps, chapter changes, failed
     * page turns and read-aloud control.
     */
    private PageListener readViewListener=new PageListener() {

        @Override
        public void onLoadStart() {
            showLoading();
        }

        @Override
        public void onLoadFinished() {
            hideLoading();
            showGuide();
        }

        @Override
        public void onCenterClick() {
            toggleMenu();
        }

        // Touching the page while the menu is open closes the menu and nothing more.
        @Override
        public void onPageTouch() {
            if (!menuHidden) {
                hideMenu();
            }
        }

        // Keeps currentChapter and the table-of-contents highlight in step when the read view
        // moves across a chapter boundary on its own.
        @Override
        public void onChapterChange(int chapter) {
            currentChapter = chapter;
            tocDialog.getAdapter().setCurrentChapter(currentChapter);
        }

        // With the menu hidden, a tap here turns to the next page. Otherwise the menu closes and
        // the full-screen button is shown, even when the full-screen-menu setting is off, which
        // hideMenu alone would not do.
        @Override
        public void onMenuAreaClick() {
            if (menuHidden) {
                if (readView != null) {
                    readView.nextPage();
                }
            } else {
                hideMenu();
                fullScreenButton.setVisibility(View.VISIBLE);
            }
        }

        // Debounce time for onPageTurnFailed. Reports arriving within 1000 ms of the last handled
        // one are dropped, e.g. a second report 400 ms later is ignored. Codes that match no
        // branch still refresh the time.
        private long lastClickTime = 0L;

        @Override
        public void onPageTurnFailed(int errorCode) {
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // Code 1 opens the table of contents and shows a toast about the failed read.
            if (errorCode == 1) {
                tocDialog.show(book.book_name);//章节获取失败
                ToastUtils.show("读取内容失败，请检查网络");
            } else if (errorCode == 3) { //没有下一页
                if (book.book_id < 0) {
                    ToastUtils.show("没有下一页啦");
                } else {
                    ReadMoreActivity.Companion.invoke(ReadXActivity.this,book);
                    backButton.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            } else if (errorCode == 2) {
                ToastUtils.show("没有上一页啦");
            } else if (errorCode == 5) {
                showLoading();
                catalogsReady = false;
                int mChapterIndex = currentChapter - 1;
                BookReadScheduleManager.INSTANCE.saveReadProgress(new BookReadScheduleBean(book.book_id, mChapterIndex, -1, -1));
                loadChapter(mChapterIndex);
                LogUtils.d("changeChapter", "read pre chapter " + mChapterIndex);
            } else if (errorCode == 4) {
                showLoading();
                catalogsReady = false;
                int mChapterIndex = currentChapter + 1;
                loadChapter(mChapterIndex);
                LogUtils.d("changeChapter", "read next chapter " + mChapterIndex);
            }
        }
        // Page turning is paused while the read-aloud dialog is open. The paused flag records
        // whether pause was pressed in the dialog: on close, a press stops speaking and no press
        // resumes turning. The flag is then reset, and the bars are re-hidden if the menu was
        // hidden, because hideNavigation only hid the navigation bar.
        @Override
        public void onSpeakingClick() {
            if (readView == null) {
                return;
            }

            //Pause current turning
            readView.pauseReading();

            final SpeakDialog dialog = new SpeakDialog(ReadXActivity.this, readView
                    .getLeftSpeakingTime());

            dialog.setListener(new SpeakDialog.Listener() {
                boolean paused = false;

                @Override
                public void onDialogClosed() {
                    if (paused) {
                        readView.stopSpeaking();
                    } else {
                        // Resume turning
                        readView.resumeReading();
                    }

                    paused = false;

                    if (menuHidden) {
                        hideBars();
                    }
                }

                @Override
                public void onTimerSelected(int mins) {
                    readView.setSpeakTimer(mins);
                }

                @Override
                public void onStopClicked() {
                    readView.stopSpeaking();
                }

                @Override
                public void onPauseClicked() {
                    paused = true;
                }

                @Override
                public void onSettingsChanged() {
                    readView.onSpeakFinished();
                }
            });

            // Puts the top bar back in place and hides only the navigation bar while the dialog is
            // showing.
            hideNavigation();

            dialog.show();
        }

        @Override
        public void onBuyChapter() {
        }

        @Override
        public void onBatchBuy() {
        }

        @Override
        public void onToggleAutoBuy() {
        }

        @Override
        public void onDownloadClick() {
        }
    };

    /**
     * True once the bars have slid away. It decides what toggleMenu, taps, the back key, onResume
     * and updateDownloadProgress do.
     */
    private boolean menuHidden = false;
    /**
     * Hides the menu at once without animation. The work is posted so the bar heights are measured
     * by the time they are used; readModeView moves 1.4 of its own width to the right, e.g. 40 px
     * wide moves 56 px. Errors from the bar library are ignored, and the panels are hidden outside
     * the try.
     */
    private synchronized void hideBars() {
        menuHidden = true;
        topBar.post(new Runnable() {
            public void run() {
                try {
                    if (topBar != null && bottomBar != null && readModeView != null) {
                        topBar.setTranslationY(-topBar.getHeight());
                        bottomBar.setTranslationY(bottomBar.getHeight());
                        readModeView.setTranslationX((float) (readModeView.getWidth() * 1.4));
                    }

                    ImmersionBar.with(ReadXActivity.this).hideBar(BarHide.FLAG_HIDE_BAR).init();
                } catch (Exception e) {
                }

                gone(downloadProgressView, aaSetLayout, markLayout);
            }
        });
    }

    /**
     * Animated counterpart of hideBars. Over 300 ms the top bar rises by its height, the bottom
     * bar drops by its height and the mode button slides right. The sub-panels are hidden straight
     * away, and the full-screen button appears only when that setting is on.
     */
    private void hideMenu() {
        synchronized (this) {
            try {
                menuHidden = true;

                if (ReadSettings.getInstance().isFullScreenMenu()) {
                    fullScreenButton.setVisibility(View.VISIBLE);
                }

                // 隐藏下载进度、设置和书签面板
                gone(downloadProgressView, aaSetLayout, markLayout);

                // Each animation starts from 0 rather than from the current offset, so hiding
                // jumps the bars to their shown position first if they were part-way.
                ObjectAnimator mTopMenuAnimation = ObjectAnimator.ofFloat(topBar, "translationY", new float[]{0,
                        -topBar.getHeight()});

                ObjectAnimator mBottomMenuAnimation = ObjectAnimator.ofFloat(bottomBar, "translationY", new float[]{0,
                        bottomBar.getHeight()});

                ObjectAnimator mMarkModeAnimation = ObjectAnimator.ofFloat(readModeView, "translationX",
                        new float[]{0.F, (float) (readModeView.getWidth() * 1.4)});
                AnimatorSet menuAnimatorSet = new AnimatorSet().setDuration(300);
                menuAnimatorSet.play(mTopMenuAnimation).with(mBottomMenuAnimation).with(mMarkModeAnimation);
                menuAnimatorSet.start();

                ImmersionBar.with(ReadXActivity.this).hideBar(BarHide.FLAG_HIDE_BAR).init();
            } catch (Exception e) {
            }
        }
    }

    private synchronized void hideNavigation() {
        topBar.post(new Runnable() {
            public void run() {
                try {
                    if (topBar != null) {
                        topBar.setTranslationY(0);
                    }

                    ImmersionBar.with(ReadXActivity.this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
                } catch (Exception e) {
                }
            }
        });

    }
    /**
     * Slides the bars back to 0 from wherever they are now, so a menu caught mid-animation returns
     * smoothly. menuHidden turns false first, so the download refresh at the end of the animation
     * is not cut short by its menuHidden check. Only the navigation bar is kept hidden.
     */
    private synchronized void showMenu() {
        try {
            menuHidden = false;

            ObjectAnimator mTopMenuAnimation = ObjectAnimator.ofFloat(topBar, "translationY", new float[]{
                    topBar.getTranslationY(), 0});

            ObjectAnimator mBottomMenuAnimation = ObjectAnimator.ofFloat(bottomBar, "translationY", new float[]{
                    bottomBar.getTranslationY(), 0});

            ObjectAnimator mMarkModeAnimation = ObjectAnimator.ofFloat(readModeView, "translationX",
                    new float[]{readModeView.getTranslationX(), 0.F});

            final AnimatorSet menuAnimatorSet = new AnimatorSet().setDuration(300);

            menuAnimatorSet.play(mTopMenuAnimation).with(mBottomMenuAnimation).with(mMarkModeAnimation);

            menuAnimatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    updateDownloadProgress(null);
                }
            });

            menuAnimatorSet.start();

            ImmersionBar.with(ReadXActivity.this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
        } catch (Exception e) {
        }

    }
    /**
     * The single switch used by the menu key, the full-frame tap and the read view's centre tap.
     */
    private synchronized void toggleMenu() {
        if (!menuHidden) {
            hideMenu();
        } else {
            showMenu();
        }
    }
    private CatalogDialog tocDialog;

    /**
     * Every listed id must exist in the layout, because findViewById returning null would throw
     * here. All clicks go to onClick.
     */
    private void bindClickListeners() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.iv_more_menu).setOnClickListener(this);
        findViewById(R.id.tvReportWrong).setOnClickListener(this);
        findViewById(R.id.tvBookSpeakRead).setOnClickListener(this);
        findViewById(R.id.tvBookReadMode).setOnClickListener(this);
        findViewById(R.id.tvBookReadSettings).setOnClickListener(this);
        findViewById(R.id.tvBookReadDownload).setOnClickListener(this);
        findViewById(R.id.tvBookMark).setOnClickListener(this);
        findViewById(R.id.llBookReadToc).setOnClickListener(this);
        findViewById(R.id.ivBrightnessMinus).setOnClickListener(this);
        findViewById(R.id.ivBrightnessPlus).setOnClickListener(this);
        findViewById(R.id.tvFontsizeMinus).setOnClickListener(this);
        findViewById(R.id.tvFontsizePlus).setOnClickListener(this);
        findViewById(R.id.tvHightsizeMinus).setOnClickListener(this);
        findViewById(R.id.tvHightsizePlus).setOnClickListener(this);
        findViewById(R.id.tvClear).setOnClickListener(this);
        findViewById(R.id.tv_more_settings).setOnClickListener(this);
        findViewById(R.id.tv_eyeshield).setOnClickListener(this);
        findViewById(R.id.tvAddMark).setOnClickListener(this);
        findViewById(R.id.iv_full_screen_menu).setOnClickListener(this);
    }
    /**
     * Only drags by the user change the brightness, and only while automatic brightness is off.
     * setProgress calls from the plus and minus buttons report byUser false, so those are not
     * applied twice.
     */
    private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
            if (seekBar.getId() == lightnessBar.getId() && byUser && !ReadSettings.getInstance().isAutoBrightness()) {
                ScreenUtils.setBrightness(progress, ReadXActivity.this);

                ReadSettings.getInstance().setBrightness(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            // Brightness moves in steps of 2 within the bar's 0 to 100 range. Minus acts only
            // above 2, so 3 becomes 1. Plus acts only below 99, so 98 becomes 100.
            case R.id.ivBrightnessMinus: { //亮度调节
                int brightness = ReadSettings.getInstance().getBrightness();
                if (brightness > 2) {
                    if (!ReadSettings.getInstance().isAutoBrightness()) {
                        lightnessBar.setProgress(brightness - 2);

                        ScreenUtils.setBrightness(brightness - 2, this);

                        ReadSettings.getInstance().setBrightness(brightness - 2);
                    }
                }
                break;
            }
            case R.id.ivBrightnessPlus: { //亮度调节
                int brightness = ReadSettings.getInstance().getBrightness();
                if (brightness < 99) {
                    if (!ReadSettings.getInstance().isAutoBrightness()) {
                        lightnessBar.setProgress(brightness + 2);

                        ScreenUtils.setBrightness(brightness + 2, this);

                        ReadSettings.getInstance().setBrightness(brightness + 2);
                    }
                }
                break;
            }

            // Shows the menu and hides the button that opened it; hideMenu shows the button again
            // when the setting is on.
            case R.id.iv_full_screen_menu: {
                showMenu();
                fullScreenButton.setVisibility(View.GONE);
                break;
            }
            case R.id.iv_more_menu: {
                new MoreMenu(this, v)
                        .setListener(new MoreMenu.MoreMenuListener() {

                            @Override
                            public void onReadModeClick() {
                                // Posting WEB_MODE reaches changeReadMode in this activity, among
                                // any other subscribers, which shows the web view and the loading
                                // state.
                                EventBus.getDefault().post(ReadMode.WEB_MODE);
                            }

                            @Override
                            public void onAddShelfClick() {
                                BookDownloadStore.INSTANCE.add(book);
                                BookDownloadStore.INSTANCE.markOpened(book.book_id);
                                hideMenu();
                                ToastUtils.show("成功加入书架");
                            }
                        }).show();
                break;
            }
            case R.id.llBookReadToc:
                try {
                    tocDialog.show(book.book_name);
                } catch (Exception e) {

                }
                break;
            case R.id.tvReportWrong:
                new CustomerServiceDialog(this, book.book_id, currentChapter).show();
                break;
            // getReadPos gives {chapter, start, end}. The title is looked up 1-based and only when
            // the chapter is within 1..catalogs.size(), e.g. chapter 3 reads catalogs.get(2). A
            // duplicate is detected by the head line, not by position.
            case R.id.tvAddMark: {
                if (readView == null) {
                    return;
                }
                int[] pos = readView.getReadPos();
                BookMark bookMark = new BookMark();

                bookMark.chapter = pos[0];
                bookMark.startPos = pos[1];
                bookMark.endPos = pos[2];
                if (bookMark.chapter >= 1 && bookMark.chapter <= catalogs.size()) {
                    bookMark.title = catalogs.get(bookMark.chapter - 1).name;
                }
                bookMark.desc = readView.getHeadLine();
                if (!BookMarkManager.INSTANCE.hasBookMark(book.book_id,readView.getHeadLine())) {

                    BookMarkBean bookMarkBean = new BookMarkBean(
                            book.book_id ,
                            pos[0],
                            bookMark.title,
                            pos[1], pos[2], readView.getHeadLine());

                    BookMarkManager.INSTANCE.saveBookMark(bookMarkBean);
                    ToastUtils.show("添加书签成功");
                    refreshMarks();
                } else {
                    ToastUtils.show("书签已存在");
                }
                break;
            }
            // Marks and settings panels share space: either opens only while the bottom bar is
            // visible, and opening one hides the other. The mark list is reloaded each time it
            // opens.
            case R.id.tvBookMark:
                if (!catalogsReady) {
                    ToastUtils.show("无数据，暂时无法操作");
                    return;
                }
                if (isVisible(bottomBar)) {
                    if (isVisible(markLayout)) {
                        gone(markLayout);
                    } else {
                        gone(aaSetLayout);
                        refreshMarks();
                        visible(markLayout);
                    }
                }
                break;
            // Flip style 3 refuses read-aloud with a toast. Once speech is ready the panels and
            // menu close and the current page is refreshed. Otherwise initialisation starts unless
            // already in progress, and this same click is replayed every 1000 ms until speech is
            // ready.
            case R.id.tvBookSpeakRead:
                if (!catalogsReady) {
                    ToastUtils.show("无数据，暂时无法操作");
                    return;
                }
                if (AppPrefs.getFlipStyle() == 3) {
                    ToastUtils.show("滚动模式不支持语音阅读");
                    return;
                }
                if (SpeechManager.isReady()) {
                    if (readView != null) {
                        gone(aaSetLayout, markLayout);
                        hideMenu();
                        readView.refreshCurrentPage();
                    }
                } else {
                    if (!SpeechManager.isInitializing()) {
                        SpeechManager.init(); //初始化
                    }
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.tvBookSpeakRead).performClick();
                        }
                    }, 1000);
                }
                break;
            case R.id.tvBookReadMode:
                if (!catalogsReady) {
                    ToastUtils.show("无数据，暂时无法操作");
                    return;
                }
                gone(aaSetLayout, markLayout);
                // Flips the app-wide night mode to the opposite of the current preference; the
                // settings panels are closed first.
                XsApp.applyNightModel(!AppPrefs.isNightMode());
                break;
            case R.id.tvBookReadSettings:
                if (!catalogsReady) {
                    ToastUtils.show("无数据，暂时无法操作");
                    return;
                }
                if (isVisible(bottomBar)) {
                    if (isVisible(aaSetLayout)) {
                        gone(aaSetLayout);
                    } else {
                        visible(aaSetLayout);
                        gone(markLayout);
                    }
                }
                break;
            // Checks run in order: a chapter has been loaded, the book is not local, a catalog
            // exists (maxChapter stays 0 until setCatalogs receives a non-empty list), and the
            // user is logged in. Only then does the dialog open.
            case R.id.tvBookReadDownload:
                if (!catalogsReady) {
                    ToastUtils.show("无数据，暂时无法操作");
                    return;
                }
                if (book.book_id < 0) {
                    ToastUtils.show("本地导入书籍不能下载");
                    return;
                }
                gone(aaSetLayout);
                //当目录加载有问题的时候
                if (maxChapter <= 0) {
                    ToastUtils.show("网络异常，暂时无法下载");
                    return;
                }
                //是否登陆
                if (checkLogin("欲下载，请先登录")) {
                    return;
                }
                showDownloadDialog();
                break;
            case R.id.tvClear:
                // Deletes every bookmark of this book, then reloads the now-empty list.
                BookMarkManager.INSTANCE.remove(book.book_id);
                refreshMarks();
                break;
            // Font size is read in pixels, converted to dp, changed by 1 dp within 12 to 26 dp and
            // converted back, e.g. 18 dp becomes 19 dp. The new size goes only to the read view,
            // so nothing changes when none exists.
            case R.id.tvFontsizeMinus: {
                int fontsize = ScreenUtils.pxToDp(ReadSettings.getInstance()
                        .getFontSize());

                if (fontsize > 12) {
                    fontsize -= 1;
                    if (readView != null) {
                        readView.setFontSize(ScreenUtils.dpToPx(fontsize));
                    }
                }
                break;
            }
            case R.id.tvFontsizePlus: {
                int fontsize = ScreenUtils.pxToDp(ReadSettings.getInstance()
                        .getFontSize());
                if (fontsize < 26) {
                    fontsize += 1;

                    if (readView != null) {
                        readView.setFontSize(ScreenUtils.dpToPx(fontsize));
                    }
                }
                break;
            }
            // The line-space ratio moves by 0.1 and the limits are checked before the step, so
            // 0.55 can go down to about 0.45 and 1.25 can go up to about 1.35. The new ratio is
            // passed only to the read view.
            case R.id.tvHightsizeMinus: {
                float lineSpace = AppPrefs.getLineSpaceRatio();
                if (lineSpace > 0.5) {
                    if (readView != null) {
                        readView.setLineSpace(lineSpace - 0.1f);
                    }
                }
                break;
            }
            case R.id.tvHightsizePlus: {
                float lineSpace = AppPrefs.getLineSpaceRatio();
                if (lineSpace < 1.3) {
                    if (readView != null) {
                        readView.setLineSpace(lineSpace + 0.1f);
                    }
                }
                break;
            }
            // Flips the stored flag, recolours the label and lets updateEyeShield add or remove
            // the overlay to match.
            case R.id.tv_eyeshield:
                if (AppPrefs.isEyeShield()) {
                    AppPrefs.setEyeShield(false);
                    eyeShieldView.setTextColor(Color.parseColor("#aaaaaa"));
                    updateEyeShield();
                } else {
                    AppPrefs.setEyeShield(true);
                    eyeShieldView.setTextColor(Color.parseColor("#ff0000"));

                    updateEyeShield();
                }
                break;
            case R.id.tv_more_settings:
                hideMenu();
                ReadSettingsActivity.ActivityLauncher.start(this);
                break;
            default:
                break;
        }
    }
    /**
     * Needs themeAdapter, so it may run only after setupThemeList. The background always follows
     * the stored theme. Night mode uses the fixed night colours for body and title and shows the
     * day icon; day mode uses the stored text colour for both body and title and shows the night
     * icon.
     */
    public void applyReadSettings() {
        themeIndex = ReadSettings.getInstance().getThemeId();
        ThemeUtils.applyThemeBackground(rootLayout, themeIndex, true);
        themeAdapter.setSelectedTheme(themeIndex);

        if (readView != null) {
            readView.setBackground(themeIndex);

            if (AppPrefs.isNightMode()) {
                readModeView.setImageResource(R.drawable.read_day);
                readView.setTextColor(ContextCompat.getColor(this, R.color.chapter_content_night),
                        ContextCompat.getColor(this, R.color.chapter_title_night));
            } else {
                int textColor = ReadSettings.getInstance().getTextColor();
                readView.setTextColor(textColor, textColor);
                readModeView.setImageResource(R.drawable.read_night);
            }
        }
    }
    /**
     * Reloads this book's bookmarks from storage into the list, if the list has been built.
     */
    private void refreshMarks() {
        List<BookMarkBean> marks = BookMarkManager.INSTANCE.getBookMarks(book.book_id);
        if (markAdapter != null) {
            markAdapter.setData(marks);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addBookShelf(PayAddBookShelf p) {
        // Adds the book only when it is missing, so repeated events do not add it twice.
        if (!BookDownloadStore.INSTANCE.contains(book.book_id)) {
            BookDownloadStore.INSTANCE.add(book);
        }
    }
    /**
     * Rebuilds the activity; onCreate finds the book again from the Intent or the saved state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doRecreate(RecreateReadActivity r) {
        recreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadMessage(DownloadMessage event) {
        updateDownloadProgress(event);
    }

    /**
     * After 600 ms, and only while this reader is in the foreground, requests the reward. A 200
     * response whose tickets equal "2000" shows the red-packet dialog and posts an account change;
     * any other tickets value only sets the new-user flag. A non-200 response changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showRedPacket(RedPagerEvent event) {
        readWidgetLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (CommonUtils.INSTANCE.isForeground(ReadXActivity.this,
                        ReadXActivity.class.getName())) {
                    NovelApi.getInstance().getRegReward()
                            .subscribe(new EmptyResultSubscriber<RedPaketResp>() {
                                @Override
                                public void onSuccess(RedPaketResp respone) {
                                    super.onSuccess(respone);
                                    if (respone.code == 200) {
                                        if (respone.getRows().getTickets()
                                                .equals("2000")) {
                                            new RedPaperDialog(
                                                    ReadXActivity.this, respone
                                                    .getRows().getTickets())
                                                    .show();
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


        }, 600L);
    }
    /**
     * The web view is reset on every mode change. NATIVE_MODE hides it; any other mode shows it
     * and the loading state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeReadMode(ReadMode readMode) {
        webReadView.reset();
        if (readMode == ReadMode.NATIVE_MODE) {
            webReadView.setVisibility(View.GONE);
        } else {
            webReadView.setVisibility(View.VISIBLE);
            showLoading();
        }
    }

    /**
     * The event's chapter id is 1-based, e.g. id 4 updates catalogs.get(3). An out-of-range id or
     * a missing book throws inside the try and is dropped, so nothing changes. The table of
     * contents is re-fed the same list so it shows the new VIP flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeCatalogStatus(ChangeCatalogStatusEvent event) {
        try {
            if (book.book_id == event.getBookId()) {
                BookCatalogs.BookCatalog chapter = catalogs
                        .get(event.getChapterId() - 1);
                chapter.isvip = event.isVip();
                tocDialog.getAdapter().setData(book.book_id,
                        currentChapter, catalogs);
            }
        } catch (Exception e) {
        }
    }
    private void updateDownloadProgress(DownloadMessage message) {
        // A finished download of this book triggers a full catalog reload, which also rebuilds the
        // read view.
        if (message != null && message.isFinished && book.book_id == message.bookId) {
            loadCatalogs();
        }

        // While the menu is hidden the label is always hidden, even for a message about this book.
        if (menuHidden) {
            gone(downloadProgressView);
            return;
        }

        // Messages about other books are ignored. A finished message stays on screen for 1500 ms
        // and is then hidden.
        if (message != null) {
            if (book.book_id == message.bookId) {

                visible(downloadProgressView);
                downloadProgressView.setText(message.message);

                if (message.isFinished) {
                    downloadProgressView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gone(downloadProgressView);
                        }
                    }, 1500);
                }
            }
        } else {
            // With no message, the label shows a waiting text while the book is in the download
            // queue and is hidden otherwise.
            if (DownloadBookService.isInDownloadQueue(book.book_id)) {
                downloadProgressView.setText("等待下载");
                visible(downloadProgressView);
            } else {
                gone(downloadProgressView);
            }
        }
    }
    /**
     * The back key closes one layer per press, in this order: table of contents, settings panel,
     * menu; with none open, default handling follows, which leads to finish(). With volume paging
     * on, volume key presses are consumed so the system volume stays put, and the page turns on
     * key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggleMenu();

                return true;
            case KeyEvent.KEYCODE_BACK:
                if (tocDialog != null && tocDialog.isShowing()) {
                    tocDialog.dismiss();
                    return true;
                } else if (isVisible(aaSetLayout)) {
                    gone(aaSetLayout);
                    return true;
                } else if (!menuHidden) {
                    hideMenu();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (ReadSettings.getInstance().isVolumeKeyPaging()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (ReadSettings.getInstance().isVolumeKeyPaging()) {
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume down turns forward and volume up turns back. Both refuse with a toast in flip style 3
     * or while the read view is speaking, and with volume paging on the key is consumed in every
     * case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (ReadSettings.getInstance().isVolumeKeyPaging()) {
                if (AppPrefs.getFlipStyle() == 3) {
                    ToastUtils.show("滚动模式不支持音量翻页");
                } else {
                    if (readView != null) {
                        // Paging is refused while reading aloud.
                        if (readView.isSpeaking()) {
                            ToastUtils.show("语音阅读中，不能翻页");
                        } else {
                            readView.nextPage();
                        }
                    }
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (ReadSettings.getInstance().isVolumeKeyPaging()) {
                if (AppPrefs.getFlipStyle() == 3) {
                    ToastUtils.show("滚动模式不支持音量翻页");
                } else {
                    if (readView != null) {
                        if (readView.isSpeaking()) {
                            ToastUtils.show("语音阅读中，不能翻页");
                        } else {
                            readView.prevPage();
                        }
                    }
                }

                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with onResume, which switches screen-on on only when the preference asks for it.
        ScreenUtils.keepScreenOn(this, false);
    }
    /**
     * Reads the raw "level" extra, 0 when absent, and passes 100 minus it, e.g. level 80 passes
     * 20.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (readView == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

                int level = intent.getIntExtra("level", 0);

                if (readView != null) {
                    readView.setBattery(100 - level);
                }
            }
        }
    }

    /**
     * The receiver is registered only once setupReadView has run, so on a screen that never loaded
     * a catalog the unregister call throws; the catch logs that and lets onDestroy finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (readView != null) {
            readView.resetReading();
        }

        EventPoster.postRefreshCollectionIcon();
        EventPoster.postRefreshCollectionList();
        try{
        unregisterReceiver(batteryReceiver);
        }catch (Exception e){
            LogUtils.e("Receiver not registered");
        }
    }

    /**
     * Every close goes through here, including the back key and the delayed close after the last
     * page. A book not yet on the shelf first gets a dialog: confirm adds it and closes, cancel
     * only closes. Dismissing the dialog without pressing a button leaves the reader open.
     */
    @Override
    public void finish() {
        if (book != null && !BookDownloadStore.INSTANCE.contains(book.book_id)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示").setMessage("确认将此书加入书架？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookDownloadStore.INSTANCE.add(book);
                            BookDownloadStore.INSTANCE.markOpened(book.book_id);
                            ReadXActivity.super.finish();
                            AppPrefs.setDuringReadBook(null);
                            overridePendingTransition(R.anim.stay_1,
                                    R.anim.stay_1);

                            EventPoster.postCloseBook(book.book_id);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReadXActivity.super.finish();
                            AppPrefs.setDuringReadBook(null);
                            overridePendingTransition(R.anim.stay_1,
                                    R.anim.stay_1);

                            EventPoster.postCloseBook(book.book_id);
                        }
                    })
                    .create()
                    .show();
        } else {
            super.finish();
            AppPrefs.setDuringReadBook(null);
            ReadXActivity.this.overridePendingTransition(R.anim.stay_1,
                    R.anim.stay_1);
            EventPoster.postCloseBook(book.book_id);
        }
    }

    // 未登录时提示并跳转登录，返回后重新加载目录
    private boolean pendingReload = false;
    /**
     * Returns true when the user is not logged in, after showing the message, opening login and
     * arming pendingReload so onResume reloads the catalog.
     */
    private boolean checkLogin(String message) {
        if (!UserManager.INSTANCE.isLogin()) {
            ToastUtils.show(message);
            LoginActivity.Companion.start(this);
            pendingReload = true;
            return true;
        }
        return false;
    }
    /**
     * The dialog receives its own list holding the same chapter entries, so a later setCatalogs
     * clearing this activity's list does not empty the dialog's list. Dismissing it refreshes the
     * download label and re-hides the bars. The need-pay callback arms pendingReload so onResume
     * reloads the catalog.
     */
    private void showDownloadDialog() {
        List<BookCatalogs.BookCatalog>  downLists= new ArrayList<>();
        downLists.addAll(catalogs);
        BuyChaptersDialog dialog = new BuyChaptersDialog(this,book,downLists, currentChapter,true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDownloadProgress(null);
                hideBars();
            }
        });
        dialog.setOnNeedPayListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                pendingReload = true;
                return null;
            }
        });
        dialog.show();
    }
    /**
     * Keeps the window overlay in line with the eye-shield flag. When on, a screen-sized drawable
     * is created the first time it is needed and added to the decor view's overlay. When off, the
     * drawable is removed and nulled, so the next switch-on builds a fresh one. Any exception is
     * ignored.
     */
    private void updateEyeShield() {
        try {
            boolean eyeShield = AppPrefs.isEyeShield();
            ViewOverlay overlay = getWindow().getDecorView().getOverlay();

            if (eyeShield) {
                if (eyeOverlay == null) {
                    eyeOverlay = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.fg_eye_model, getTheme());
                    eyeOverlay.setBounds(0, 0, ScreenUtils.getScreenWidth(),
                            ScreenUtils.getScreenHeight());
                }

                overlay.add(eyeOverlay);
            } else if (eyeOverlay != null) {
                overlay.remove(eyeOverlay);
                eyeOverlay = null;
            }
        } catch (Exception e) {
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every activity result on to the share API as well as to the default handling.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public String getPageName() {
        return "阅读页面";
    }

    /**
     * Both helpers take any number of views; a null view among them throws.
     */
    private void gone(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    private void visible(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * 1-based chapter number (catalogs.get(currentChapter - 1) reads its entry). It starts at 1,
     * onCreate replaces it with the stored chapter, and the chapter picker and read view callbacks
     * update it.
     */
    private int currentChapter=1;
    LinearLayout aaSetLayout;
    WebReadView webReadView;
    LinearLayout markLayout;
    SeekBar lightnessBar;
    TextView eyeShieldView;
    RecyclerView themeList;
    private Books.Book book;


    TextView tocTitleView;

    LinearLayout bottomBar;
    RelativeLayout rootLayout;

    /**
     * The gate read and set by loadChapter; the content-dependent menu actions in onClick also
     * refuse to run while it is false.
     */
    private boolean catalogsReady = false;
    /**
     * Filled in place by setCatalogs, never reassigned; the same list object is handed to the read
     * view and the table-of-contents adapter.
     */
    private List<BookCatalogs.BookCatalog> catalogs = new ArrayList<>();
    /**
     * -1 until initDatas reads the stored theme; applyReadSettings refreshes it from the settings.
     */
    private int themeIndex = -1;
    ImageView readModeView;
    View reportWrongView;

    TextView downloadProgressView;
    RecyclerView markList;
    FrameLayout readWidgetLayout;
    ImageView backButton;
    LinearLayout tocLayout;
    ImageView fullScreenButton;
    LinearLayout topBar;
    View guideView;
    private long resumeTime = 0L;
    /**
     * Largest catalog index; it stays 0 until a non-empty catalog arrives, and the download action
     * refuses to start while it is 0 or less.
     */
    private int maxChapter=0;

}

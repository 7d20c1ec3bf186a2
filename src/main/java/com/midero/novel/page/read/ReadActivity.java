/*
 * Runs the book reader screen. It loads a book's chapter catalog, from the network first with the
 * local cache as fallback, then builds one of several page views chosen by the flip-style
 * preference and opens the saved chapter and offset in it. A sliding top and bottom menu, the
 * settings and bookmark panels and the key handlers drive that page view, while the PageListener
 * callbacks report loading, taps, chapter changes, purchase requests and page-turn failures back
 * here. The fields currentChapter, menuHidden, chaptersLoaded and pendingRetry are shared by all
 * these paths, and pendingRetry makes onResume reload the catalog after a login, recharge or
 * payment screen returns. EventBus subscribers react to download progress, catalog VIP changes and
 * recreate requests, and finish asks whether to shelve an unshelved book before closing.
 */
package com.midero.novel.page.read;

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
import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.XsApp;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.ChapterWrapper;
import com.midero.novel.bean.History;
import com.midero.novel.bean.HistoryResp;
import com.midero.novel.bean.RedPaketResp;
import com.midero.novel.bean.support.BookMark;
import com.midero.novel.bean.support.BookMarkBean;
import com.midero.novel.bean.support.ChangeCatalogStatusEvent;
import com.midero.novel.bean.support.DownloadMessage;
import com.midero.novel.bean.support.PayAddBookShelf;
import com.midero.novel.bean.support.RecreateReadActivity;
import com.midero.novel.bean.support.RedPagerEvent;
import com.midero.novel.cache.AppConfig;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.BookMarkManager;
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
import com.midero.novel.page.myaccount.recharge.RechargeActivity;
import com.midero.novel.page.read.catalog.CatalogDialog;
import com.midero.novel.page.read.moremenu.MoreMenuWindow;
import com.midero.novel.page.read.readmore.ReadMoreActivity;
import com.midero.novel.page.read.readmore.SpeakDialog;
import com.midero.novel.page.read.view.PageListener;
import com.midero.novel.page.read.view.readview.BaseReadView;
import com.midero.novel.page.read.view.readview.EmulationReadView;
import com.midero.novel.page.read.view.readview.FlowReadView;
import com.midero.novel.page.read.view.readview.OriginReadView;
import com.midero.novel.page.read.view.readview.PaperReadView;
import com.midero.novel.page.read.view.readview.VerticalPaperReadView;
import com.midero.novel.page.readsettings.ReadSettingsActivity;
import com.midero.novel.page.share.UmShareDialog;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.utils.AnimatorEndListener;
import com.midero.novel.utils.CommonUtils;
import com.midero.novel.utils.LogUtils;
import com.midero.novel.utils.ScreenUtils;
import com.midero.novel.utils.ToastUtils;
import com.midero.novel.utils.speech.SpeechManager;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ReadActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key that carries the Books.Book in the launching intent; onSaveInstanceState also uses
	 * it to keep the book across recreation.
	 */
	public static final String EXTRA_BOOK = "BOOK";

	/**
	 * Set in onCreate; a negative book_id is read only from the local catalog cache and is never
	 * synced, downloaded or bought over the network.
	 */
	private Books.Book book;
	/**
	 * Cleared and refilled by initCatalog. Bookmark titles and catalog VIP updates index it with
	 * chapter number minus one, so its order must match chapter numbers starting at 1.
	 */
	private List<BookCatalogs.BookCatalog> chapters = new ArrayList<>();
	/**
	 * One-based chapter being read. Seeded from the saved read position in onCreate, then moved by
	 * page-view callbacks and the catalog dialog, and clamped to maxChapter by initCatalog.
	 */
	private int currentChapter = 1;
	/**
	 * Highest catalog index seen. Stays 0 until a non-empty catalog arrives, and the download
	 * button refuses while it is 0 or less.
	 */
	private int maxChapter = 0;
	/**
	 * Guard for loadChapter: true once a chapter has been opened, and set back to false wherever a
	 * chapter must be reopened. Several menu buttons also treat false as "no data yet" and refuse
	 * to act.
	 */
	private boolean chaptersLoaded = false;
	/**
	 * Set when a login, recharge or payment screen is launched; onResume clears it and reloads the
	 * catalog once.
	 */
	private boolean pendingRetry = false;
	private int themeId = -1;
	private ThemeAdapter themeAdapter;
	/**
	 * Added at most once, because initSettingsPanel runs again on every catalog load and each
	 * extra decoration would add its offsets again.
	 */
	private RecyclerView.ItemDecoration themeDecoration = null;
	private BatteryReceiver batteryReceiver = new BatteryReceiver();
	/**
	 * Set in onStart and used by onStop to measure one visible session.
	 */
	private long startTime = 0;
	/**
	 * True while the top and bottom menus are slid off screen; read by the page listener,
	 * updateDownloadStatus and the key handlers.
	 */
	private boolean menuHidden = false;
	/**
	 * Drawable added to the window overlay while eyeshield mode is on; null whenever it is off.
	 */
	private Drawable eyeOverlay;

	private BaseReadView readView;
	private CommentAdapter bookMarkAdapter;

	ImageView backButton;
	FrameLayout readWidgetContainer;
	LinearLayout topLayout;
	TextView tocTitle;
	ImageView readModeButton;
	LinearLayout tocLayout;
	LinearLayout bottomLayout;
	RelativeLayout rootLayout;
	TextView downloadProgress;
	LinearLayout fontSettingsLayout;
	SeekBar brightnessSeekBar;
	LinearLayout markPanel;
	RecyclerView markList;
	TextView eyeshieldText;
	RecyclerView themeList;
	ImageView fullScreenMenu;

	private CatalogDialog chapterDialog;

	/**
	 * Opens the reader without overwriting the saved read position, because -1 fails the chapter >
	 * 0 check.
	 */
	public static void start(Context context, Books.Book book) {
		start(context, book, -1);
	}

	/**
	 * A null book only shows a toast. Otherwise it records the requested chapter, fires a history
	 * sync for server books and starts the activity.
	 */
	public static void start(Context context, Books.Book book, int chapter) {
		if (book == null) {
			ToastUtils.show("所看书籍不存在");
			return;
		}
		// Filled on the io thread in doOnNext and then read by flatMap in the same chain, so the
		// sync always sees the one entry.
		List<History> histories = new ArrayList<>();
		// Saves the requested chapter with both offsets 0, so loadChapter later opens that chapter
		// from its start.
		if (chapter > 0) {
			ReadSettings.getInstance().saveReadPosition(book.book_id, chapter, 0, 0);
		}
		// Only server books are synced. The chain runs without waiting, and its result or error
		// goes to an empty subscriber.
		if (book.book_id > 0) {
			Observable.just(null).observeOn(Schedulers.io())
					.doOnNext(new Action1<Object>() {
						@Override
						public void call(Object o) {
							History history = new History();
							history.book_id = book.book_id;
							history.book_name = book.book_name;
							history.author = book.author;
							history.status = book.status;
							history.cate_name = book.cate_name;
							history.cover = book.cover;
							history.intro = book.intro;
							// Milliseconds become whole seconds; for example 5,000,123 ms becomes
							// 5000.123, and the cast leaves 5000.
							history.read_time = (long)(System.currentTimeMillis() * 0.001);
							histories.add(history);
						}
					})
					.flatMap(new Func1<Object, Observable<HistoryResp>>() {
						@Override
						public Observable<HistoryResp> call(Object obj) {
							return HistoryRepo.INSTANCE.syncWithServer(histories, null, 1, null);
						}
					})
					.subscribe(new EmptyResultSubscriber<HistoryResp>() {});
		}
		// The cast on the next statement requires the caller's context to be an Activity.
		context.startActivity(new Intent(context, ReadActivity.class)
				.putExtra(EXTRA_BOOK, book));
		((Activity) context).overridePendingTransition(R.anim.stay_1, R.anim.stay_1);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Reads the book and its saved chapter before super.onCreate, so both are already set when
		// the base class runs its setup. If the book is missing, the exception is swallowed and
		// currentChapter stays 1.
		try {
			book = (Books.Book) getIntent().getSerializableExtra(EXTRA_BOOK);
			if (book == null && savedInstanceState != null) {
				book = (Books.Book) savedInstanceState.getSerializable(EXTRA_BOOK);
			}
			AppPrefs.setDuringReadBook(book);
			// Element 0 of the saved position is the chapter number; elements 1 and 2 are the
			// in-chapter offsets used by loadChapter.
			currentChapter = ReadSettings.getInstance().getReadPosition(book.book_id)[0];
		} catch (Exception ignore) {}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate recover the book from saved state when the intent no longer carries it.
		if (book != null) {
			outState.putSerializable(EXTRA_BOOK, book);
		}
	}

	/**
	 * Besides the layout id, it starts the speech engine and applies the eyeshield overlay as side
	 * effects.
	 */
	@Override
	public int getLayoutId() {
		SpeechManager.init();
		updateEyeshield();
		return R.layout.activity_read;
	}

	/**
	 * Binds the view fields and click listeners and creates the catalog dialog. A tap on the empty
	 * read container toggles the menu.
	 */
	@Override
	public void configViews() {
		backButton = (ImageView) findViewById(R.id.ivBack);
		readWidgetContainer = (FrameLayout) findViewById(R.id.flReadWidget);
		topLayout = (LinearLayout) findViewById(R.id.llBookReadTop);
		tocTitle = (TextView) findViewById(R.id.tvBookReadTocTitle);
		readModeButton = (ImageView) findViewById(R.id.tvBookReadMode);
		tocLayout = (LinearLayout) findViewById(R.id.llBookReadToc);
		bottomLayout = (LinearLayout) findViewById(R.id.llBookReadBottom);
		rootLayout = (RelativeLayout) findViewById(R.id.rlBookReadRoot);
		downloadProgress = (TextView) findViewById(R.id.tvDownloadProgress);
		fontSettingsLayout = (LinearLayout) findViewById(R.id.rlReadAaSet);
		brightnessSeekBar = (SeekBar) findViewById(R.id.seekbarLightness);
		markPanel = (LinearLayout) findViewById(R.id.rlReadMark);
		markList = (RecyclerView) findViewById(R.id.lvMark);
		eyeshieldText = (TextView) findViewById(R.id.tv_eyeshield);
		themeList = (RecyclerView) findViewById(R.id.gvTheme);
		fullScreenMenu = (ImageView) findViewById(R.id.iv_full_screen_menu);

		bindClickListeners();
		chapterDialog = new CatalogDialog(this);
		readWidgetContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}

	@Override
	public void initDatas() {
		// Needs the book from onCreate; a null book throws here.
		tocTitle.setText(book.book_name);
		themeId = ReadSettings.getInstance().getThemeId();
		ThemeUtils.applyThemeBackground(rootLayout, themeId, true);
		BookDownloadStore.INSTANCE.markOpened(book.book_id);
		// Delayed by one second after markOpened, so the collection list refresh sees the opened
		// flag.
		tocTitle.postDelayed(new Runnable() {
			@Override
			public void run() {
				EventPoster.postRefreshCollectionList();
			}
		}, 1000);
		try {
			// Any exception from starting the catalog load is swallowed, which leaves the screen
			// without a page view.
			loadCatalog();
		} catch (Exception ignore) {}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so each start/stop cycle reports its own duration.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		super.onStop();
		long stopTime = System.currentTimeMillis();
		long duration = stopTime - startTime;
		// The duration covers only the time since the last onStart, for example 90,000 ms for a
		// minute and a half on screen.
		AppConfig.INSTANCE.saveReadTime(duration);
	}

	@Override
	protected void onResume() {
		// Reapplies preferences that the settings screen may have changed while this activity was
		// paused.
		super.onResume();
		if (readView != null) {
			readView.refreshNightMode();
		}
		if (ReadSettings.getInstance().isFullScreenMenu()) {
			fullScreenMenu.setVisibility(View.VISIBLE);
		} else {
			fullScreenMenu.setVisibility(View.GONE);
		}
		if (AppPrefs.isKeepScreenOn()) {
			ScreenUtils.keepScreenOn(this, true);
		}
		if (AppPrefs.isScreenRotationLock()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// A hidden menu is hidden again without animation, which reapplies the off-screen
		// translations and the hidden system bars.
		if (menuHidden) {
			hideMenuImmediately();
		}
		// The flag is cleared before loading, so the reload happens once per return from the
		// screen that set it.
		if (pendingRetry) {
			pendingRetry = false;
			loadCatalog();
		}
	}

	/**
	 * Books with negative ids use only the cached catalog. Others ask the network; empty rows or a
	 * failure fall back to the cache, and non-empty rows are shown and then saved to the cache.
	 */
	private void loadCatalog() {
		if (book.book_id < 0) {
			initCatalog(CacheManager.getInstance().loadCatalogs(book.book_id));
			return;
		}
		showLoading();
		NovelApi.getInstance()
				.getCatalog(book.book_id)
				.subscribe(new EmptyResultSubscriber<BookCatalogs>() {
							   @Override
							   public void onSuccess(BookCatalogs catalogs) {
								   List<BookCatalogs.BookCatalog> data = catalogs.rows;
								   if (data == null || data.isEmpty()) {
									   initCatalog(CacheManager.getInstance().loadCatalogs(book.book_id));
								   } else {
									   initCatalog(data);
									   CacheManager.getInstance().saveCatalogs(book.book_id, data);
								   }
							   }

							   @Override
							   public void onFailure(String msg) {
								   initCatalog(CacheManager.getInstance().loadCatalogs(book.book_id));
							   }
						   }
				);
	}

	/**
	 * Rebuilds the whole reading UI from a catalog. The settings panel must be built before
	 * initReadView, because applyReadSettings calls themeAdapter, which only exists after
	 * initSettingsPanel.
	 */
	public void initCatalog(List<BookCatalogs.BookCatalog> list) {
		chapters.clear();
		// On an empty or null list it returns after clearing chapters, so maxChapter and readView
		// keep whatever they held before.
		if (list == null || list.isEmpty()) return;
		chapters.addAll(list);
		// Example: indexes 1, 2 and 5 give maxChapter 5. A list whose indexes are all below 1
		// still gives 1.
		maxChapter = 1;
		for (BookCatalogs.BookCatalog chapter : chapters) {
			if (chapter.index > maxChapter) {
				maxChapter = chapter.index;
			}
		}
		// Cleared so the loadChapter call below always opens the chapter, even on a reload.
		chaptersLoaded = false;
		initChapterDialog();
		initSettingsPanel();
		initBookMarkList();
		initReadView();
		// Example: a saved chapter 7 with maxChapter 5 shows the menu, moves to chapter 5 and
		// opens the catalog dialog so the reader can pick another chapter.
		if (currentChapter > maxChapter) {
			showMenu();
			currentChapter = maxChapter;
			chapterDialog.getAdapter().setCurrentChapter(currentChapter);
			// Posted so the click runs after the current layout work; it reaches onClick's
			// llBookReadToc case, which shows the catalog dialog.
			tocLayout.post(new Runnable() {
				@Override
				public void run() {
					tocLayout.performClick();
				}
			});
		}
		loadChapter(currentChapter);
		// A null message shows "queued" state or hides the progress label, depending on the
		// download queue.
		updateDownloadStatus(null);
	}

	private void initChapterDialog() {
		// Kotlin Function2 callback: the dialog passes itself and the chosen chapter number, which
		// is stored directly as currentChapter.
		chapterDialog.getAdapter().setData(book.book_id, currentChapter, chapters);
		chapterDialog.getAdapter().setOnChapterSelected(new kotlin.jvm.functions.Function2() {
			@Override
			public Object invoke(Object o1, Object o2) {
				return onChapterSelected((Dialog) o1, (Integer) o2);
			}

			public Unit onChapterSelected(Dialog dialog, Integer position) {
				dialog.dismiss();
				currentChapter = position;
				chapterDialog.getAdapter().setCurrentChapter(currentChapter);
				// Cleared so loadChapter reopens even when the same chapter was picked.
				chaptersLoaded = false;
				loadChapter(currentChapter);
				hideMenu();
				return null;
			}
		});
	}

	private void initBookMarkList() {
		// Each call builds a new adapter; refreshBookMarks fills it when the bookmark panel opens.
		markList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		bookMarkAdapter = new CommentAdapter(this);
		bookMarkAdapter.setOnItemClickListener(new kotlin.jvm.functions.Function1() {
			@Override
			public Object invoke(Object o) {
				return onBookMarkSelected((BookMarkBean) o);
			}

			// Jumps straight to the saved chapter and start/end offsets without going through
			// loadChapter.
			public Unit onBookMarkSelected(BookMarkBean data) {
				if (readView != null) {
					readView.setPosition(new int[]{
							data.getChapter(),
							data.getStartPos(),
							data.getEndPos()
					});
				}
				hideMenu();
				return null;
			}
		});
		markList.setAdapter(bookMarkAdapter);
	}

	private void initSettingsPanel() {
		// Progress runs from 0 to 100. It is set after the listener is attached, and that call
		// reports fromUser false, so the stored value is not written again.
		brightnessSeekBar.setMax(100);
		brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessListener());
		brightnessSeekBar.setProgress(ReadSettings.getInstance().getBrightness());
		themeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		if (themeDecoration == null) {
			themeDecoration = new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
							  RecyclerView.State state) {
					// The first theme item gets a 10dp left margin, and every item gets a 10dp
					// right margin.
					if (parent.getChildAdapterPosition(view) == 0) {
						outRect.left = ScreenUtils.dpToPx(10);
					}
					outRect.right = ScreenUtils.dpToPx(10);
				}
			};
			themeList.addItemDecoration(themeDecoration);
		}
		themeAdapter = new ThemeAdapter(this);
		themeAdapter.setData(ThemeUtils.buildThemeList(themeId));
		themeAdapter.setSelectedTheme(themeId);
		themeList.setAdapter(themeAdapter);
		themeAdapter.setOnThemeSelected(new kotlin.jvm.functions.Function1() {
			@Override
			public Object invoke(Object o) {
				return onThemeClick((Integer) o);
			}

			// Position 5 opens a colour picker for a custom background. Any other position is
			// stored directly as the theme id and applied.
			public Unit onThemeClick(final Integer position) {
				if (position == 5) {
					// 自定义颜色
					hideViews(fontSettingsLayout);
					// The font panel is hidden first so it does not stay open behind the picker.
					new yuku.ambilwarna.AmbilWarnaDialog(ReadActivity.this,
							ReadSettings.getInstance().getCustomColor(),
							new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
									// ambilwarna 2.0.1 picks one colour, taken as the background.
									applyColor(dialog, color, 0);
								}

								// In night mode the choice is ignored. A which of 0 stores theme 5
								// with the picked background colour and reapplies settings; any
								// other value only changes the text colour.
								public void applyColor(yuku.ambilwarna.AmbilWarnaDialog dialog, int color, int which) {
									if (!AppPrefs.isNightMode()) {
										if (which == 0) {
											ReadSettings.getInstance().setThemeId(position);
											ReadSettings.getInstance().setCustomColor(color);
											applyReadSettings();
										} else {
											Log.e("color", "" + color);
											ReadSettings.getInstance().setTextColor(color);
											if (readView != null) {
												readView.setTextColor(color, color);
											}
										}
									}
								}

								// ambilwarna 2.0.1's picker has no reset button to call this.
								public void resetColors(yuku.ambilwarna.AmbilWarnaDialog dialog) {
									// Restores theme 3 with a white custom colour and the day
									// content and title text colours.
									ReadSettings.getInstance().setThemeId(3);
									ReadSettings.getInstance().setCustomColor(Color.WHITE);
									applyReadSettings();
									ReadSettings.getInstance().setTextColor(
											ContextCompat.getColor(ReadActivity.this, R.color.chapter_content_day));
									if (readView != null) {
										readView.setTextColor(
												ContextCompat.getColor(
														ReadActivity.this,
														R.color.chapter_content_day),
												ContextCompat.getColor(
														ReadActivity.this,
														R.color.chapter_title_day)
										);
									}
								}

								@Override
								public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {}
							}).show();
				} else {
					ReadSettings.getInstance().setThemeId(position);
					applyReadSettings();
				}
				return null;
			}
		});
		// The eyeshield label is red while the mode is on and grey while it is off, matching the
		// toggle in onClick.
		if (AppPrefs.isEyeShield()) {
			eyeshieldText.setTextColor(Color.parseColor("#ff0000"));
		} else {
			eyeshieldText.setTextColor(Color.parseColor("#aaaaaa"));
		}
	}

	/**
	 * Flip style 1 builds PaperReadView, 2 EmulationReadView, 3 FlowReadView, 4
	 * VerticalPaperReadView and 5 OriginReadView. Any other value leaves readView as it was.
	 */
	private void initReadView() {
		if (AppPrefs.getFlipStyle() == 2) {
			readView = new EmulationReadView(this, book.book_id, chapters, readViewListener);
		} else if (AppPrefs.getFlipStyle() == 1) {
			readView = new PaperReadView(this, book.book_id, chapters, readViewListener);
		} else if (AppPrefs.getFlipStyle() == 3) {
			readView = new FlowReadView(this, book.book_id, chapters, readViewListener);
		} else if (AppPrefs.getFlipStyle() == 4) {
			readView = new VerticalPaperReadView(this, book.book_id, chapters, readViewListener);
		} else if (AppPrefs.getFlipStyle() == 5) {
			readView = new OriginReadView(this, book.book_id, chapters, readViewListener);
		}
		// Colours and background are applied before the view is attached, so the first page draws
		// with the current theme.
		applyReadSettings();
		readWidgetContainer.removeAllViews();
		readWidgetContainer.addView(readView);
		IntentFilter intentFilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering.
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(batteryReceiver, intentFilter);
	}

	/**
	 * Callbacks from the page view. They map loading, taps, chapter changes, speech, failures and
	 * purchases onto this activity's menu, dialogs and network calls.
	 */
	private PageListener readViewListener = new PageListener() {
		@Override
		public void onLoadStart() {
			ReadActivity.this.showLoading();
		}

		@Override
		public void onLoadFinished() {
			ReadActivity.this.hideLoading();
		}

		@Override
		public void onCenterClick() {
			ReadActivity.this.toggleMenu();
		}

		@Override
		public void onPageTouch() {
			// A page touch only closes an open menu; it never opens it.
			if (!menuHidden) {
				hideMenu();
			}
		}

		@Override
		public void onChapterChange(int position) {
			currentChapter = position;
			// Keeps the catalog dialog's highlight on the chapter the page view moved to.
			chapterDialog.getAdapter().setCurrentChapter(currentChapter);
		}

		@Override
		public void onMenuAreaClick() {
			// With the menu hidden, the page view handles the click. With the menu open, the click
			// closes it and shows the full-screen menu button.
			if (menuHidden) {
				if (readView != null) {
					readView.handleMenuAreaClick();
				}
			} else {
				hideMenu();
				fullScreenMenu.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSpeakingClick() {
			// Speech is paused while the dialog is open. On close it is resumed, or stopped if
			// pause was chosen.
			if (readView == null) return;
			readView.pauseSpeaking();
			final SpeakDialog dialog = new SpeakDialog(
					ReadActivity.this, readView.getLeftSpeakingTime());
			dialog.setListener(new SpeakDialog.Listener() {
				// Remembers a pause request until the dialog closes; it is reset there so the next
				// dialog starts fresh.
				boolean paused = false;

				@Override
				public void onTimerSelected(int minute) {
					readView.setSpeakTimer(minute);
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
					readView.refreshBitmaps();
				}

				@Override
				public void onDialogClosed() {
					if (paused) {
						readView.stopSpeaking();
					} else {
						readView.resumeSpeaking();
					}
					paused = false;
					if (menuHidden) {
						// The dialog brought the top bar back through showTopBar, so a hidden menu
						// is hidden again.
						hideMenuImmediately();
					}
				}
			});
			// Brings back only the top bar; menuHidden is left unchanged.
			showTopBar();
			dialog.show();
		}

		@Override
		public void onPageTurnFailed(int errorCode) {
			// Code 1 opens the catalog with a network-error toast, code 2 only shows a toast, and
			// code 3 ends the book. Other codes do nothing.
			if (errorCode == 1) {
				chapterDialog.show(book.book_name);
				ToastUtils.show("读取内容失败，请检查网络");
			} else if (errorCode == 3) {
				if (book.book_id < 0) {
					ToastUtils.show("没有下一页啦");
				} else {
					// Opens the follow-up screen and closes this one a second later; finish may
					// still show the add-to-shelf prompt.
					ReadMoreActivity.Companion.invoke(ReadActivity.this, book);
					backButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 1_000);
				}
			} else if (errorCode == 2) {
				ToastUtils.show("没有上一页啦");
			}
		}

		@Override
		public void onBuyChapter() {
			// checkLogin returns true when the user is not logged in; it has already opened the
			// login screen and set pendingRetry.
			if (ReadActivity.this.checkLogin("欲购买，请先登录")) {
				return;
			}
			showLoading();
			// Requests the current chapter with the flag 1, the same value the refresh button
			// sends when auto-buy is on.
			NovelApi.getInstance()
					.getChapter(book.book_id, currentChapter, 1)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new EmptyResultSubscriber<ChapterWrapper>() {
						@Override
						public void onSuccess(ChapterWrapper chapterWrapper) {
							if (chapterWrapper != null
									&& (chapterWrapper.rows.isvip == 0 || chapterWrapper.rows.isvip == 2)) {
								loadCatalog();
								ToastUtils.show("购买成功");
							} else if (chapterWrapper.rows.isvip == 3) {
								ToastUtils.show("余额不足，请充值");
								RechargeActivity.ActivityLauncher.startWithBook(
										ReadActivity.this, book.book_id);
								pendingRetry = true;
							} else {
								ToastUtils.show(chapterWrapper.msg);
							}
						}

						@Override
						public void onFailure(String s) {
							ToastUtils.show("购买失败");
						}

						@Override
						public void onFinish(boolean s, ChapterWrapper chapterWrapper, Throwable throwable) {
							hideLoading();
						}
					});
		}

		@Override
		public void onBatchBuy() {
			if (ReadActivity.this.checkLogin("欲购买，请先登录")) {
				return;
			}
			// Shares the purchase dialog with the download button once the login check passes.
			showBuyDialog();
		}

		@Override
		public void onToggleAutoBuy() {
			AppPrefs.setAutoBuy(!AppPrefs.isAutoBuy());
			// The page view redraws so the new auto-buy state is shown at once.
			readView.refresh();
		}

		@Override
		public void onDownloadClick() {
		}
	};

	/**
	 * Does nothing while chaptersLoaded is true, so callers clear it to force a reopen. Example:
	 * with a saved position of [3, 120, 480], opening chapter 3 starts at {120, 480} and opening
	 * chapter 4 starts at {0, 0}.
	 */
	public synchronized void loadChapter(int position) {
		if (!chaptersLoaded) {
			hideMenuImmediately();
			chaptersLoaded = true;
			currentChapter = position;
			int[] recordPosition = ReadSettings.getInstance().getReadPosition(book.book_id);
			// Resume at the saved position only when reopening the saved chapter
			int[] pos = currentChapter == recordPosition[0] ? new int[]{recordPosition[1], recordPosition[2]} : new int[]{0, 0};
			if (readView != null) {
				readView.openChapter(currentChapter, pos);
			}
		}
	}

	/**
	 * Sets the flag at once but moves the views in a post, so their heights and widths are
	 * measured. There is no animation, which suits startup, resume and dialog dismissal.
	 */
	private synchronized void hideMenuImmediately() {
		menuHidden = true;
		topLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (topLayout != null && bottomLayout != null && readModeButton != null) {
						topLayout.setTranslationY(-topLayout.getHeight());
						bottomLayout.setTranslationY(bottomLayout.getHeight());
						// Pushes the mode button past its own width; a 40 px button moves 56 px to
						// the right.
						readModeButton.setTranslationX((float) (readModeButton.getWidth() * 1.4));
					}
					// Hides both the status and navigation bars; exceptions are swallowed so a
					// missing view cannot stop the panels below from hiding.
					ImmersionBar.with(ReadActivity.this).hideBar(BarHide.FLAG_HIDE_BAR).init();
				} catch (Exception ignore) {}
				hideViews(downloadProgress, fontSettingsLayout, markPanel);
			}
		});
	}

	/**
	 * Animated version of the hide, taking 300 ms. Each bar slides from 0 to its off-screen
	 * offset, and the side panels and download label close straight away.
	 */
	private synchronized void hideMenu() {
		try {
			menuHidden = true;
			if (ReadSettings.getInstance().isFullScreenMenu()) {
				fullScreenMenu.setVisibility(View.VISIBLE);
			}
			hideViews(downloadProgress, fontSettingsLayout, markPanel);
			ObjectAnimator animator1 = ObjectAnimator.ofFloat(
					topLayout, "translationY", 0f, -topLayout.getHeight());
			ObjectAnimator animator2 = ObjectAnimator.ofFloat(
					bottomLayout, "translationY", 0f, bottomLayout.getHeight());
			ObjectAnimator animator3 = ObjectAnimator.ofFloat(
					readModeButton, "translationX", 0f, (float) (readModeButton.getWidth() * 1.4));

			AnimatorSet animatorSet = new AnimatorSet().setDuration(300);
			animatorSet.play(animator1).with(animator2).with(animator3);
			animatorSet.start();
			ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
		} catch (Exception ignore) {}
	}

	/**
	 * Brings back only the top bar, without an animation and without changing menuHidden; the
	 * navigation bar stays hidden.
	 */
	private synchronized void showTopBar() {
		topLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (topLayout != null) {
						topLayout.setTranslationY(0);
					}
					ImmersionBar.with(ReadActivity.this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
				} catch (Exception ignore) {}
			}
		});
	}

	/**
	 * Animates from each view's current translation to 0, so it also works after an immediate
	 * hide. When the animation ends, the download label is refreshed, since it was suppressed
	 * while the menu was hidden.
	 */
	private synchronized void showMenu() {
		try {
			menuHidden = false;
			ObjectAnimator animator1 = ObjectAnimator.ofFloat(
					topLayout, "translationY", topLayout.getTranslationY(), 0f);
			ObjectAnimator animator2 = ObjectAnimator.ofFloat(
					bottomLayout, "translationY", bottomLayout.getTranslationY(), 0f);
			ObjectAnimator animator3 = ObjectAnimator.ofFloat(
					readModeButton, "translationX", readModeButton.getTranslationX(), 0f);

			AnimatorSet animatorSet = new AnimatorSet().setDuration(300);
			animatorSet.play(animator1).with(animator2).with(animator3);
			animatorSet.addListener(new AnimatorEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					updateDownloadStatus(null);
				}
			});
			animatorSet.start();
			// Only the navigation bar is hidden here, so the status bar shows with the menu.
			ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
		} catch (Exception ignore) {}
	}

	/**
	 * Used by the container tap, the page view's centre tap and the menu key.
	 */
	private synchronized void toggleMenu() {
		if (menuHidden == false) {
			hideMenu();
			return;
		}
		showMenu();
	}

	/**
	 * Every control routes through onClick below, which dispatches on the view id.
	 */
	private void bindClickListeners() {
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvRefreshChapter).setOnClickListener(this);
		findViewById(R.id.iv_more_menu).setOnClickListener(this);
		findViewById(R.id.tvBookSpeakRead).setOnClickListener(this);
		findViewById(R.id.tvBookReadMode).setOnClickListener(this);
		findViewById(R.id.tvBookReadSettings).setOnClickListener(this);
		findViewById(R.id.tvBookReadDownload).setOnClickListener(this);
		findViewById(R.id.tvBookMark).setOnClickListener(this);
		findViewById(R.id.llBookReadToc).setOnClickListener(this);
		(findViewById(R.id.ivBrightnessMinus)).setOnClickListener(this);
		(findViewById(R.id.ivBrightnessPlus)).setOnClickListener(this);
		(findViewById(R.id.tvFontsizeMinus)).setOnClickListener(this);
		(findViewById(R.id.tvFontsizePlus)).setOnClickListener(this);
		(findViewById(R.id.tvHightsizeMinus)).setOnClickListener(this);
		(findViewById(R.id.tvHightsizePlus)).setOnClickListener(this);
		(findViewById(R.id.tvClear)).setOnClickListener(this);
		(findViewById(R.id.tv_more_settings)).setOnClickListener(this);
		(findViewById(R.id.tv_eyeshield)).setOnClickListener(this);
		(findViewById(R.id.tvAddMark)).setOnClickListener(this);
		(findViewById(R.id.iv_full_screen_menu)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivBack:
				finish();
				break;
			case R.id.iv_full_screen_menu:
				// Opens the menu and hides the floating button that stood in for it.
				showMenu();
				fullScreenMenu.setVisibility(View.GONE);
				break;
			case R.id.iv_more_menu:
				new MoreMenuWindow(this, v).setListener(new MoreMenuWindow.Listener() {
					@Override
					public void onShare() {
						// The share link is Constant.SHAREBOOKURL with the book id appended.
						new UmShareDialog(ReadActivity.this,
								Constant.SHAREBOOKURL + book.book_id,
								book.book_name,
								book.intro).show();
					}

					@Override
					public void onReportWrongChapter() {
						new CustomerServiceDialog(ReadActivity.this, book.book_id, currentChapter).show();
					}
				}).show();
				break;
			case R.id.llBookReadToc:
				try {
					chapterDialog.show(book.book_name);
				} catch (Exception ignore) {}
				break;
			case R.id.ivBrightnessMinus:
				// Steps of 2, skipped while auto brightness is on: 50 becomes 48. The check needs
				// the value above 2, so the lowest reachable value is 1 or 2.
				int currentBrightness = ReadSettings.getInstance().getBrightness();
				if (currentBrightness > 2 && !ReadSettings.getInstance().isAutoBrightness()) {
					brightnessSeekBar.setProgress(currentBrightness - 2);
					ScreenUtils.setBrightness(currentBrightness - 2, this);
					ReadSettings.getInstance().setBrightness(currentBrightness - 2);
				}
				break;
			case R.id.ivBrightnessPlus:
				int currentBrightnes = ReadSettings.getInstance().getBrightness();
				// Raising is allowed below 99: 98 becomes 100, but 99 cannot be raised.
				if (currentBrightnes < 99 && !ReadSettings.getInstance().isAutoBrightness()) {
					brightnessSeekBar.setProgress(currentBrightnes + 2);
					ScreenUtils.setBrightness(currentBrightnes + 2, this);
					ReadSettings.getInstance().setBrightness(currentBrightnes + 2);
				}
				break;
			case R.id.tvFontsizeMinus:
				// Works in dp and limits size to 12–26 dp: at 13 dp, minus gives 12 dp and then
				// stops. The page view receives the new size converted back to px.
				int textSize = ScreenUtils.pxToDp(ReadSettings.getInstance().getFontSize());
				if (textSize > 12) {
					if (readView != null) {
						readView.setFontSize(ScreenUtils.dpToPx(textSize - 1));
					}
				}
				break;
			case R.id.tvFontsizePlus:
				int textSizePlus = ScreenUtils.pxToDp(ReadSettings.getInstance().getFontSize());
				if (textSizePlus < 26) {
					if (readView != null) {
						readView.setFontSize(ScreenUtils.dpToPx(textSizePlus + 1));
					}
				}
				break;
			case R.id.tvHightsizeMinus:
				float lineSpace = AppPrefs.getLineSpaceRatio();
				// Steps of 0.1: from 1.0 minus gives 0.9. Plus needs a ratio below 1.3, so 1.2
				// becomes 1.3 and then stops.
				if (lineSpace > 0.5) {
					if (readView != null) {
						readView.setLineSpace(lineSpace - .1f);
					}
				}
				break;
			case R.id.tvHightsizePlus:
				float lineSpacePlus = AppPrefs.getLineSpaceRatio();
				if (lineSpacePlus < 1.3) {
					if (readView != null) {
						readView.setLineSpace(lineSpacePlus + 0.1F);
					}
				}
				break;
			// Asks for the current chapter again, passing 1 or 0 depending on auto-buy. Whatever
			// the response, a success reopens the chapter; only a code of 200 with isvip 0 or 2
			// also closes the menu and shows the success toast.
			case R.id.tvRefreshChapter:
				showLoading();
				NovelApi.getInstance()
						.getChapter(book.book_id, currentChapter, AppPrefs.isAutoBuy() ? 1 : 0)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new EmptyResultSubscriber<ChapterWrapper>() {
							@Override
							public void onSuccess(ChapterWrapper chapterWrapper) {
								if (chapterWrapper != null && chapterWrapper.code == 200
										&& (chapterWrapper.rows.isvip == 0 || chapterWrapper.rows.isvip == 2)) {
									if (!menuHidden) {
										hideMenu();
									}
									ToastUtils.show("刷新成功");
								}
								chaptersLoaded = false;
								loadChapter(currentChapter);
							}

							@Override
							public void onFailure(String s) {
								ToastUtils.show("刷新失败");
							}

							@Override
							public void onFinish(boolean s, ChapterWrapper chapterWrapper, Throwable throwable) {
								hideLoading();
							}
						});
				break;
			case R.id.tvBookReadMode:
				// Needs an opened chapter; the switch takes effect through applyReadSettings.
				if (!chaptersLoaded) {
					ToastUtils.show("无数据，暂时无法操作");
					return;
				}
				hideViews(fontSettingsLayout, markPanel);
				// Night mode is switched app-wide, and the open page takes the night or day colours.
				XsApp.applyNightModel(!AppPrefs.isNightMode());
				applyReadSettings();
				break;
			case R.id.tvBookReadSettings:
				if (!chaptersLoaded) {
					ToastUtils.show("无数据，暂时无法操作");
					return;
				}
				// Works only while the bottom bar is visible. The font panel and the bookmark
				// panel are never open together.
				if (isViewVisible(bottomLayout)) {
					if (isViewVisible(fontSettingsLayout)) {
						hideViews(fontSettingsLayout);
					} else {
						showViews(fontSettingsLayout);
						hideViews(markPanel);
					}
				}
				break;
			case R.id.tvBookMark:
				if (!chaptersLoaded) {
					ToastUtils.show("无数据，暂时无法操作");
					return;
				}
				if (isViewVisible(bottomLayout)) {
					if (isViewVisible(markPanel)) {
						hideViews(markPanel);
					} else {
						hideViews(fontSettingsLayout);
						// Bookmarks are reloaded from storage every time the panel opens.
						refreshBookMarks();
						showViews(markPanel);
					}
				}
				break;
			case R.id.tvBookReadDownload:
				if (!chaptersLoaded) {
					ToastUtils.show("无数据，暂时无法操作");
					return;
				}
				// Checks run in order: data loaded, server book, known catalog size, then login,
				// and only then the purchase/download dialog.
				if (book.book_id < 0) {
					ToastUtils.show("本地导入书籍不能下载");
					return;
				}
				hideViews(fontSettingsLayout);
				if (maxChapter <= 0) {
					ToastUtils.show("网络异常，暂时无法下载");
					return;
				}
				if (checkLogin("欲下载，请先登录")) {
					return;
				}
				showBuyDialog();
				break;
			case R.id.tvAddMark:
				if (readView == null) {
					return;
				}
				// getReadPos returns chapter, start offset and end offset, in that order.
				int[] pos = readView.getReadPos();
				BookMark book_mark = new BookMark();
				book_mark.chapter = pos[0];
				book_mark.startPos = pos[1];
				book_mark.endPos = pos[2];
				// The title is taken only when the chapter lies in 1..chapters.size(); chapter 1
				// maps to index 0.
				if (book_mark.chapter >= 1 && book_mark.chapter <= chapters.size()) {
					book_mark.title = chapters.get(book_mark.chapter - 1).name;
				}
				book_mark.desc = readView.getHeadLine();
				// Duplicates are detected by the page's headline text, not by position.
				if (BookMarkManager.INSTANCE.hasBookMark(book.book_id, readView.getHeadLine())) {
					ToastUtils.show("书签已存在");
				} else {
					BookMarkBean bookMarkBean = new BookMarkBean(
							book.book_id,
							pos[0],
							book_mark.title,
							pos[1],
							pos[2],
							readView.getHeadLine());
					BookMarkManager.INSTANCE.saveBookMark(bookMarkBean);
					ToastUtils.show("添加书签成功");
					refreshBookMarks();
				}
				break;
			case R.id.tvClear:
				// Removes every bookmark of this book, then empties the open list.
				BookMarkManager.INSTANCE.remove(book.book_id);
				refreshBookMarks();
				break;
			case R.id.tv_more_settings:
				hideMenu();
				ReadSettingsActivity.ActivityLauncher.start(this);
				break;
			case R.id.tv_eyeshield:
				if (AppPrefs.isEyeShield()) {
					AppPrefs.setEyeShield(false);
					eyeshieldText.setTextColor(Color.parseColor("#aaaaaa"));
					// Both branches store the new flag before updateEyeshield reads it to add or
					// remove the overlay.
					updateEyeshield();
				} else {
					AppPrefs.setEyeShield(true);
					eyeshieldText.setTextColor(Color.parseColor("#ff0000"));
					updateEyeshield();
				}
				break;
			case R.id.tvBookSpeakRead:
				if (!chaptersLoaded) {
					ToastUtils.show("无数据，暂时无法操作");
					return;
				}
				// Refuses in flip style 3, the FlowReadView built by initReadView.
				if (AppPrefs.getFlipStyle() == 3) {
					ToastUtils.show("滚动模式不支持语音阅读");
					return;
				}
				if (SpeechManager.isReady()) {
					if (readView != null) {
						hideViews(fontSettingsLayout, markPanel);
						hideMenu();
						readView.startSpeaking();
					}
					break;
				}

				// Speech engine not ready yet: start it and retry shortly
				if (!SpeechManager.isInitializing()) {
					SpeechManager.init();
				}
				// Clicks the same button again after one second. This repeats until the engine is
				// ready or one of the refusals above stops it.
				getWindow().getDecorView().postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.tvBookSpeakRead).performClick();
					}
				}, 1000);
				break;
		}
	}

	/**
	 * Reapplies the stored theme to the background, the theme list and the page image. Text
	 * colours are also applied: fixed night colours in night mode, or the stored custom colour in
	 * day mode.
	 */
	public void applyReadSettings() {
		themeId = ReadSettings.getInstance().getThemeId();
		ThemeUtils.applyThemeBackground(rootLayout, themeId, true);
		themeAdapter.setSelectedTheme(themeId);
		if (readView != null) {
			readView.loadImage(themeId);
			if (AppPrefs.isNightMode()) {
				readModeButton.setImageResource(R.drawable.read_day);
				readView.setTextColor(
						ContextCompat.getColor(ReadActivity.this, R.color.chapter_content_night),
						ContextCompat.getColor(ReadActivity.this, R.color.chapter_title_night)
				);
			} else {
				int customColor = ReadSettings.getInstance().getTextColor();
				// In day mode the stored colour is used for both the content and the title.
				readView.setTextColor(customColor, customColor);
				readModeButton.setImageResource(R.drawable.read_night);
			}
		}
	}

	private void refreshBookMarks() {
		// The adapter is null until initBookMarkList has run, so calls before the catalog loads
		// are ignored.
		List<BookMarkBean> list = BookMarkManager.INSTANCE.getBookMarks(book.book_id);
		if (bookMarkAdapter != null) {
			bookMarkAdapter.setData(list);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void addBookShelf(PayAddBookShelf bean) {
		// Adds the book to the shelf after a payment event unless it is already there, so finish
		// will not ask again.
		if (!BookDownloadStore.INSTANCE.contains(book.book_id.intValue())) {
			BookDownloadStore.INSTANCE.add(book);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void doRecreate(RecreateReadActivity event) {
		// Recreating reruns onCreate, and the book comes back from saved state or the intent.
		recreate();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void downloadMessage(DownloadMessage message) {
		updateDownloadStatus(message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showRedPacket(RedPagerEvent event) {
		// 只有在前台时才显示红包
		readWidgetContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.INSTANCE.isForeground(ReadActivity.this, ReadActivity.class.getName())){
					NovelApi.getInstance().getRegReward().subscribe(new EmptyResultSubscriber<RedPaketResp>() {
						@Override
						public void onSuccess(RedPaketResp redPaketResp) {
							super.onSuccess(redPaketResp);
							if (redPaketResp.code == 200) {
								if (redPaketResp.getRows().getTickets().equals("2000")) {
									new RedPaperDialog(ReadActivity.this,
											redPaketResp.getRows().getTickets()).show();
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

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void changeCatalogStatus(ChangeCatalogStatusEvent event) {
		// Updates the VIP flag of one chapter, with chapterId minus one as the list index, and
		// refreshes the dialog. Other books' events and out-of-range ids do nothing, because the
		// exception is swallowed.
		try {
			if (book.book_id == event.getBookId()) {
				chapters.get(event.getChapterId() - 1).isvip = event.isVip();
				chapterDialog.getAdapter().setData(book.book_id, currentChapter, chapters);
			}
		} catch (Exception ignore) {}
	}

	/**
	 * A finished download of this book reloads the catalog first. The label then stays hidden
	 * while the menu is hidden, shows this book's progress (hiding 1.5 s after finishing), or for
	 * a null message shows a waiting state when the book is queued.
	 */
	private void updateDownloadStatus(DownloadMessage message) {
		if (message != null) {
			// A finished download of this book reloads the catalog even while the menu is hidden.
			if (message.isFinished && book.book_id == message.bookId) {
				loadCatalog();
			}
		}
		if (menuHidden) {
			hideViews(downloadProgress);
			return;
		}

		// Messages for other books leave the label unchanged.
		if (message != null) {
			if (book.book_id == message.bookId) {
				showViews(downloadProgress);
				downloadProgress.setText(message.message);
				if (message.isFinished) {
					downloadProgress.postDelayed(new Runnable() {
						@Override
						public void run() {
							ReadActivity.this.hideViews(downloadProgress);
						}
					}, 1500);
				}
			}
		} else {
			if (DownloadBookService.isInDownloadQueue(book.book_id)) {
				downloadProgress.setText("等待下载");
				showViews(downloadProgress);
			} else {
				hideViews(downloadProgress);
			}
		}
	}

	/**
	 * Only user drags change brightness, and never while auto brightness is on. Programmatic
	 * setProgress calls from the buttons arrive with fromUser false, so they are not saved twice.
	 */
	private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar.getId() == brightnessSeekBar.getId()) {
				if (fromUser) {
					if (ReadSettings.getInstance().isAutoBrightness()) {
						return;
					}
					ScreenUtils.setBrightness(progress, ReadActivity.this);
					ReadSettings.getInstance().setBrightness(progress);
				}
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With volume-key paging on, both volume keys are consumed on key down so the system
		// volume does not change; the page turns in onKeyUp.
		switch (keyCode) {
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
			case KeyEvent.KEYCODE_MENU:
				toggleMenu();
				return true;
			// Back closes the catalog dialog first, then the font panel, then the open menu. Only
			// after that does it fall through to default handling, which leads to finish and the
			// shelf prompt.
			case KeyEvent.KEYCODE_BACK:
				if (chapterDialog != null && chapterDialog.isShowing()) {
					chapterDialog.dismiss();
					return true;
				}
				if (isViewVisible(fontSettingsLayout)) {
					hideViews(fontSettingsLayout);
					return true;
				}
				if (menuHidden == false) {
					hideMenu();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (ReadSettings.getInstance().isVolumeKeyPaging()) {
				// No page turn in flip style 3. Nor does a page turn while readView.isFinished()
				// is false; a toast explains instead.
				if (AppPrefs.getFlipStyle() == 3) {
					ToastUtils.show("滚动模式不支持音量翻页");
				} else if (readView != null && !readView.isFinished()) {
					ToastUtils.show("语音阅读中，不能翻页");
				} else if (readView != null) {
					readView.nextPage();
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (ReadSettings.getInstance().isVolumeKeyPaging()) {
				if (AppPrefs.getFlipStyle() == 3) {
					ToastUtils.show("滚动模式不支持音量翻页");
				} else if (readView != null && !readView.isFinished()) {
					ToastUtils.show("语音阅读中，不能翻页");
				} else if (readView != null) {
					readView.prevPage();
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the keep-screen-on flag that onResume sets.
		ScreenUtils.keepScreenOn(this, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (readView != null) {
			// Cancels any speech timer so it cannot fire after the screen is gone.
			readView.cancelSpeakTimer();
		}
		EventPoster.postRefreshCollectionIcon();
		EventPoster.postRefreshCollectionList();
		try {
			// The receiver is registered only in initReadView, so when no catalog ever loaded,
			// unregistering throws and is only logged.
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			LogUtils.e("Receiver not registered");
		}
	}

	@Override
	public void finish() {
		// A book not on the shelf gets a prompt, and both buttons close the screen, with "yes"
		// adding it first. Each close path also clears the current-book pref and posts the close
		// event.
		if (book != null && !BookDownloadStore.INSTANCE.contains(book.book_id.intValue())) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确认将此书加入书架？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BookDownloadStore.INSTANCE.add(book);
							BookDownloadStore.INSTANCE.markOpened(book.book_id);
							ReadActivity.super.finish();
							AppPrefs.setDuringReadBook(null);
							overridePendingTransition(R.anim.stay_1, R.anim.stay_1);
							EventPoster.postCloseBook(book.book_id);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ReadActivity.super.finish();
					AppPrefs.setDuringReadBook(null);
					overridePendingTransition(R.anim.stay_1, R.anim.stay_1);
					EventPoster.postCloseBook(book.book_id);
				}
			}).create().show();
		} else {
			super.finish();
			AppPrefs.setDuringReadBook(null);
			overridePendingTransition(R.anim.stay_1, R.anim.stay_1);
			EventPoster.postCloseBook(book.book_id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so the share library can finish flows started from the share dialog.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when the user is not logged in. In that case it shows msg, opens the login
	 * screen and sets pendingRetry so the catalog reloads on return; callers must stop when it
	 * returns true.
	 */
	private boolean checkLogin(String msg) {
		if (!UserManager.INSTANCE.isLogin()) {
			ToastUtils.show(msg);
			LoginActivity.Companion.start(this);
			pendingRetry = true;
			return true;
		}
		return false;
	}

	private void showBuyDialog() {
		// The dialog receives its own copy of the catalog list.
		List<BookCatalogs.BookCatalog> dummyChapters = new ArrayList<>();
		dummyChapters.addAll(chapters);
		BuyChaptersDialog dialog = new BuyChaptersDialog(this,
				book,
				dummyChapters,
				currentChapter,
				true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// When the dialog closes, the download label is refreshed and the menu is hidden
				// without animation.
				updateDownloadStatus(null);
				hideMenuImmediately();
			}
		});
		dialog.setOnNeedPayListener(new kotlin.jvm.functions.Function0() {
			@Override
			public Object invoke() {
				return onPayComplete();
			}

			public Unit onPayComplete() {
				// A payment requirement sets pendingRetry, so the catalog reloads when the user
				// returns from paying.
				pendingRetry = true;
				return null;
			}
		});
		dialog.show();
	}

	@Override
	public String getPageName() {
		return "阅读页面";
	}

	/**
	 * Visibility helpers; GONE also frees layout space, which the panels rely on when swapped.
	 */
	private void hideViews(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	private void showViews(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private boolean isViewVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only battery-change broadcasts are acted on; the time ticks it also receives are ignored
	 * here.
	 */
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (readView != null) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra("level", 0);
					if (readView != null) {
						// Passes 100 minus the reported level; a level of 80 gives 20.
						readView.setBattery(100 - level);
					}
				}
			}
		}
	}

	/**
	 * Adds a screen-sized drawable to the window's decor overlay while eyeshield is on. Turning it
	 * off removes it and drops the reference, so the next enable loads a fresh one; errors are
	 * swallowed.
	 */
	private void updateEyeshield() {
		try {
			boolean eyeShield = AppPrefs.isEyeShield();
			ViewOverlay overlay = getWindow().getDecorView().getOverlay();
			if (eyeShield) {
				if (eyeOverlay == null) {
					eyeOverlay = ResourcesCompat.getDrawable(
							getResources(), R.drawable.fg_eye_model, getTheme());
					eyeOverlay.setBounds(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
				}
				overlay.add(eyeOverlay);
			} else {
				if (eyeOverlay != null) {
					overlay.remove(eyeOverlay);
					eyeOverlay = null;
				}
			}
		} catch (Exception ignore) {}
	}
}

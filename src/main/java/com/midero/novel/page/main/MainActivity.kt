/*
 * Hosts the app's main screen: a drawer plus four tab pages, of which one at a time is shown in a
 * shared container. A tab click (real, from performClick, or from an event) hides the current
 * page, creates the chosen page on first use and shows it. Incoming intents are routed in two
 * ways: a shared text/plain file is imported into the bookshelf, and a JSON string in the push
 * extras picks a tab or opens another screen. EventBus subscribers switch tabs, open or close the
 * drawer, refresh account info, claim a reward and reload recommendations. The accChangeEnabled
 * flag defers a drawer account refresh until the drawer is next opened or the activity resumes.
 */
package com.midero.novel.page.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.bean.ConfigResp
import com.midero.novel.bean.DocBean
import com.midero.novel.bean.RedPaketResp
import com.midero.novel.bean.ShujiaRecommendListResp
import com.midero.novel.bean.support.AccChangeEvent
import com.midero.novel.bean.support.ChangeTabEvent
import com.midero.novel.bean.support.CloseDrawerEvent
import com.midero.novel.bean.support.LoadRecommendBookEvent
import com.midero.novel.bean.support.LoginoutEvent
import com.midero.novel.bean.support.OpenDrawerEvent
import com.midero.novel.bean.support.PushMsgEvent
import com.midero.novel.bean.support.RedPagerEvent
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.localbook.TransferingDialog
import com.midero.novel.page.main.drawer.MainDrawerView
import com.midero.novel.page.main.paihang.PaihangView
import com.midero.novel.page.main.quanzi.QuanziView
import com.midero.novel.page.main.shucheng.newimpl.SCView
import com.midero.novel.page.main.shujia.ShujiaView
import com.midero.novel.page.main.view.ContentView
import com.midero.novel.page.main.view.TabView
import com.midero.novel.page.myaccount.RedPaperDialog
import com.midero.novel.page.pushprompt.PushPromptActivity
import com.midero.novel.page.read.ReadActivity
import com.midero.novel.page.upgrade.PromptDialog
import com.midero.novel.page.userPrefs.UserPrefsActivity
import com.midero.novel.page.vip.VipActivityDialog
import com.midero.novel.utils.ActivityUtils
import com.midero.novel.utils.BookImporter
import com.midero.novel.utils.CommonUtils
import com.midero.novel.utils.FileUtils
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered as the click listener of all four tab views, so every tab switch goes through
 * onClick.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * The page now shown in mContentContainerView; null until the first tab click, so getPageName
     * can return null before that.
     */
    private var contentView: ContentView? = null
    /**
     * Compared by identity in onClick, so clicking the tab that is already checked does nothing.
     */
    private var currentTabView: TabView? = null

    /**
     * Each page is created on first selection and then reused; all of them are destroyed in
     * onDestroy.
     */
    private var scView: SCView? = null
    private var shujiaView: ShujiaView? = null
    private var quanziView: QuanziView? = null
    private var paihangView: PaihangView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun getPageName(): String? {
        return contentView?.getPageName()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 优先跳到上次阅读界面

        val book = AppPrefs.getDuringReadBook()
        // startActivity only queues the launch, so this activity still finishes onCreate and sits
        // under the reading screen.
        if (book != null) ReadActivity.start(this, book)
        super.onCreate(savedInstanceState)
    }

    override fun configViews() {

        // Runs only on a first launch with no category sex chosen; the flag is marked done first
        // so it is not repeated, and the activation result is ignored.
        if (AppPrefs.isOpenFirstTime() && !AppPrefs.hasCateSex()) {
            AppPrefs.markOpenFirstTimeDone()
            NovelApi.getInstance().activateDevice().subscribe(object : EmptyResultSubscriber<Base>() {})
            UserPrefsActivity.start(this, true)
        }
        // Listeners must be set before the performClick calls below, which dispatch to onClick;
        // without them no page would be shown.
        initOnClickListener()

        // If a download is running, the book-city tab is opened; otherwise the bookshelf tab is
        // opened.
        if (BookDownloadStore.isAnyEntryDownloading()) {
            mShuchengTabView.performClick()
        } else {
            mShujiaTabView.performClick()
        }

        // Runs after a tab is shown, so a successful import or a push action can switch to another
        // tab.
        handleTransBook(intent)

        handleAction()

        // Called with null to consume any push message stored before this subscriber was active.
        handlePushMessage(null)

        // Applies an account refresh deferred by doAccChange once the user opens the drawer.
        mDrawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                if (accChangeEnabled) {
                    mDrawerView.refreshAcc()
                    accChangeEnabled = false
                }
            }
        })
    }

    fun getCurrentPage(): ContentView? = contentView

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleAction reads getIntent(), so the new intent must replace the old one or stale
        // extras would be handled again.
        setIntent(intent)
        handleTransBook(intent)
        handleAction()
    }

    override fun initDatas() {
        ActivityUtils.addActivity(this) {}
        // 检查升级
        scView?.postDelayed({
            PromptDialog.check(this, false)
        }, 60)
        window.decorView.postDelayed({
            PromptDialog.check(this, false)
        }, 60)
        // doLoginout in this class subscribes to LoginoutEvent and turns it into an account-change
        // check.
        EventPoster.postLoginout()
        loadConfig()
    }

    override fun onResume() {
        super.onResume()
        // Same deferred refresh as the drawer listener; whichever runs first clears the flag.
        if (accChangeEnabled) {
            mDrawerView.refreshAcc()
            accChangeEnabled = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeTab(event: ChangeTabEvent) {
        // Bookshelf and book-city close an open drawer first; fenlei logs an analytics event and
        // leaves the drawer as it is; paihang only switches.
        when (event.tab) {
            ChangeTabEvent.TAB_SHUJIA -> {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) mDrawerLayout.closeDrawer(Gravity.LEFT)
                mShujiaTabView.performClick()
            }
            ChangeTabEvent.TAB_SHUCHENG -> {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) mDrawerLayout.closeDrawer(Gravity.LEFT)
                mShuchengTabView.performClick()
            }
            ChangeTabEvent.TAB_FENLEI -> {
                MobclickAgent.onEvent(this, "14", "圈子导航")
                mFenleiTabView.performClick()
            }
            ChangeTabEvent.TAB_PAIHANG -> mPaihangTabView.performClick()
        }
    }

    override fun onDestroy() {
        // Each page is destroyed only if it was ever created.
        scView?.destroy()
        shujiaView?.destroy()
        quanziView?.destroy()
        paihangView?.destroy()
        super.onDestroy()
    }

    private fun initOnClickListener() {
        mShujiaTabView.setOnClickListener(this)
        mShuchengTabView.setOnClickListener(this)
        mFenleiTabView.setOnClickListener(this)
        mPaihangTabView.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        // Every branch follows the same order: uncheck the old tab, check the new one, dismiss the
        // old page, create the new page if needed, show it. For example, going from bookshelf to
        // book-city dismisses shujiaView and creates scView on the first visit only.
        when (v) {
            mShujiaTabView -> {
                if (currentTabView != mShujiaTabView) {
                    currentTabView?.setChecked(false)
                    currentTabView = mShujiaTabView
                    currentTabView?.setChecked(true)

                    contentView?.dismiss()
                    if (shujiaView == null) {
                        shujiaView = ShujiaView(this)
                        shujiaView?.initStatusBar()
                    }
                    contentView = shujiaView
                    contentView?.show(mContentContainerView)
                }
            }
            mShuchengTabView -> {
                if (currentTabView != mShuchengTabView) {
                    currentTabView?.setChecked(false)
                    currentTabView = mShuchengTabView
                    currentTabView?.setChecked(true)

                    contentView?.dismiss()
                    if (scView == null) {
                        scView = SCView(this)
                        scView?.initStatusBar()
                    }
                    contentView = scView
                    contentView?.show(mContentContainerView)
                }
            }
            mFenleiTabView -> {
                if (currentTabView != mFenleiTabView) {
                    currentTabView?.setChecked(false)
                    currentTabView = mFenleiTabView
                    currentTabView?.setChecked(true)

                    contentView?.dismiss()
                    if (quanziView == null) {
                        quanziView = QuanziView(this)
                        quanziView?.initStatusBar()
                    }
                    contentView = quanziView
                    contentView?.show(mContentContainerView)
                }
            }
            mPaihangTabView -> {
                if (currentTabView != mPaihangTabView) {
                    currentTabView?.setChecked(false)
                    currentTabView = mPaihangTabView
                    currentTabView?.setChecked(true)

                    contentView?.dismiss()
                    if (paihangView == null) {
                        paihangView = PaihangView(this)
                        paihangView?.initStatusBar()
                    }
                    contentView = paihangView
                    contentView?.show(mContentContainerView)
                }
            }
        }
    }

    /**
     * Only intents whose type is text/plain are handled, and the data URI's path is used as the
     * file path. A single DocBean is built from the file's name and size, and any exception, such
     * as null data, is swallowed.
     */
    private fun handleTransBook(intent: Intent) {
        try {
            var filePath: String? = null
            if (intent.type == "text/plain") {
                filePath = intent.data.path
            }
            if (!TextUtils.isEmpty(filePath)) {
                val dialog = TransferingDialog(this)
                dialog.show()
                val file = File(filePath!!)
                val beans = ArrayList<DocBean>()
                beans.add(DocBean("", file.name, filePath, file.length(), FileUtils.formatFileSize(file.length())))
                BookImporter.addBooks(beans).subscribe(object : EmptyResultSubscriber<Int?>() {
                    // Dismisses the progress dialog whether the import succeeded or failed.
                    override fun onFinish(success: Boolean, result: Int?, e: Throwable?) {
                        dialog.dismiss()
                    }

                    override fun onSuccess(integer: Int?) {
                        // A result of exactly 0 counts as success and switches to the bookshelf;
                        // null or any other count shows the failure toast.
                        if (integer != null && integer == 0) {
                            ToastUtils.show("已成功添加到书架")
                            mShujiaTabView.performClick()
                        } else {
                            ToastUtils.show("添加失败")
                        }
                    }

                    override fun onFailure(reason: String?) {
                        ToastUtils.show("添加失败")
                    }
                })
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Expects JSON such as {"type":5}, which invokeToSC sends. Type 2 needs a book_id above 0, and
     * type 3 opens its url with ACTION_VIEW. Types 4, unknown types and missing fields do nothing,
     * and parse errors are printed.
     */
    private fun handleAction() {
        val action = intent.getStringExtra(pushExtrasKey)
        if (!TextUtils.isEmpty(action)) {
            try {
                val jsonObject = JsonParser().parse(action) as JsonObject
                val type = jsonObject.get("type").asInt
                when (type) {
                    TYPE_SHUCHENG -> mShuchengTabView.performClick()
                    TYPE_DETAIL -> {
                        val bookId = jsonObject.get("book_id").asInt
                        if (bookId > 0) BookDetailActivity.start(this, bookId)
                    }
                    TYPE_WEB -> {
                        val url = jsonObject.get("url").asString
                        if (!TextUtils.isEmpty(url)) {
                            val intent2 = Intent()
                            intent2.action = Intent.ACTION_VIEW
                            intent2.data = Uri.parse(url)
                            startActivity(intent2)
                        }
                    }
                    TYPE_SHUJIA -> mShujiaTabView.performClick()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @Synchronized
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePushMessage(event: PushMsgEvent?) {
        // A null stored message returns at once; an empty one is skipped inside the try.
        val msg = AppPrefs.getJpushMsg() ?: return
        try {
            if (!TextUtils.isEmpty(msg)) {
                // Cleared before parsing, so each stored message is handled at most once, even if
                // it fails to parse.
                AppPrefs.setJpushMsg("")
                val jsonObject = JsonParser().parse(msg) as JsonObject
                val type = jsonObject.get("type")
                // Only TYPE_PROMPT (4) is handled from a stored push. An
                // empty desc shows nothing.
                if (type.asInt == TYPE_PROMPT) {
                    val desc = jsonObject.get("desc").asString
                    if (!TextUtils.isEmpty(desc)) {
                        PushPromptActivity.start(this, desc)
                    }
                }
            }
        } catch (ignored: Exception) {
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openDrawer(event: OpenDrawerEvent) {
        mDrawerLayout.openDrawer(Gravity.LEFT)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closeDrawer(event: CloseDrawerEvent) {
        mDrawerLayout.closeDrawer(Gravity.LEFT)
    }

    /**
     * Starts true, so the first drawer open or resume refreshes the account view.
     */
    private var accChangeEnabled = true

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doAccChange(event: AccChangeEvent) {
        var refresh = false
        // Refreshes at once only when the drawer is open and this activity is in the foreground;
        // otherwise the flag stays set for the drawer listener or onResume.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) && CommonUtils.isForeground(this, MainActivity::class.java.name)) {
            mDrawerView.refreshAcc()
            refresh = true
        }
        accChangeEnabled = !refresh
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doLoginout(event: LoginoutEvent) {
        // A logout is handled exactly like an account change.
        doAccChange(AccChangeEvent())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedPager(event: RedPagerEvent) {
        // Waits 800 ms and does nothing if no tab is checked yet; the foreground check runs after
        // the delay.
        currentTabView?.postDelayed({
            if (CommonUtils.isForeground(this, MainActivity::class.java.name)) {
                NovelApi.getInstance().regReward.subscribe(object : EmptyResultSubscriber<RedPaketResp>() {
                    override fun onSuccess(mRedPaketResp: RedPaketResp) {
                        super.onSuccess(mRedPaketResp)
                        // Only a 200 response is acted on. A tickets value equal to "2000" shows
                        // the dialog and posts an account change; any other value only shows the
                        // already-claimed toast, and only on the book-city tab with the drawer
                        // closed. Both paths set the new-user flag to "1".
                        if (mRedPaketResp.code == 200) {
                            if (mRedPaketResp.rows?.tickets == "2000") {
                                mRedPaketResp.rows?.tickets?.let {
                                    RedPaperDialog(this@MainActivity, it).show()
                                }
                                AppPrefs.setNewUser("1")

                                EventPoster.postAccChange()
                            } else {
                                AppPrefs.setNewUser("1")
                                if (currentTabView == mShuchengTabView
                                    && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)
                                ) {
                                    ToastUtils.show("已领取过新手礼包")
                                }
                            }
                        }
                    }
                })
            }
        }, 800)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loadRecommendBooks(event: LoadRecommendBookEvent) {
        // Maps the stored category sex to the API value: 2 gives 0, while 1 or 0 give 1.
        val sex = if (AppPrefs.getCateSex() > 1) 0 else 1
        NovelApi.getInstance().recommendBook(sex).subscribe(object : EmptyResultSubscriber<ShujiaRecommendListResp>() {
            override fun onSuccess(shujiaRecommendListResp: ShujiaRecommendListResp) {
                // An empty or null list leaves the previously saved recommendations untouched.
                if (shujiaRecommendListResp.rows != null && !shujiaRecommendListResp.rows!!.isEmpty()) {
                    AppPrefs.saveShuJiaRecommend(shujiaRecommendListResp.rows)
                    EventPoster.postRefreshCollectionList()
                }
            }
        })
    }

    fun showPopUpView(layoutId: Int, duration: Long): View {
        // Only one pop-up exists at a time, because any earlier one is removed first.
        mPopStub.removeAllViews()
        // Inflated with the parent for layout params but not attached, then added explicitly.
        val view = LayoutInflater.from(this).inflate(layoutId, mPopStub, false)
        mPopStub.addView(view)
        // Posted so mPopStub has a measured height; the view slides up by exactly that height. The
        // returned view lets the caller fill it in.
        mPopStub.post {
            ObjectAnimator.ofFloat(mPopStub, "translationY", 0f, -mPopStub.height.toFloat()).setDuration(duration).start()
        }
        return view
    }

    fun disMissPopUpView(animationTime: Long) {
        // Nothing is shown, so there is nothing to animate.
        if (mPopStub.childCount == 0) return
        // Slides back from minus the current height to 0; children are removed when the animation
        // ends or is cancelled.
        ObjectAnimator.ofFloat(mPopStub, "translationY", -mPopStub.height.toFloat(), 0f)
            .setDuration(animationTime)
            .apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        mPopStub.removeAllViews()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        mPopStub.removeAllViews()
                    }

                    override fun onAnimationStart(animation: Animator) {}
                })
            }.start()
    }

    /**
     * Time of the last back press that showed the exit prompt; 0 means none yet.
     */
    private var lastBackTime: Long = 0

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果打开了抽屉,关闭抽屉
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT)
                return true
            }


            // 如果在点击返回按钮之后1000毫秒内没有点击第2次,则提示再按一次退出.
            val currentBackTime = System.currentTimeMillis()
            // An open drawer is closed before this check. Example: a press at t=5000 with
            // lastBackTime 0 shows the prompt and stores 5000; a second press at 5600 differs by
            // 600, below exitInterval, and falls through to the default back handling.
            if (currentBackTime - lastBackTime >= exitInterval) {
                lastBackTime = currentBackTime
                ToastUtils.show("再按一次退出")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadConfig() {
        NovelApi.getInstance().config.subscribe(object : EmptyResultSubscriber<ConfigResp>() {
            override fun onSuccess(configResp: ConfigResp) {
                val oldConfig = AppPrefs.getConfig()
                val config = configResp.rows
                // The new config is saved before the comparison, so the comparison uses the old
                // value read just above.
                AppPrefs.saveConfig(config)

                if (oldConfig != null) {
                    // A null bookshelf_st counts as 0. Example: old 3 and new 4 reloads the
                    // recommendations; 4 and 4 does not.
                    if ((config?.bookshelf_st ?: 0) > (oldConfig.bookshelf_st ?: 0)) {
                        EventPoster.postLoadRecommendBook()
                    }
                } else {
                    EventPoster.postLoadRecommendBook()
                }

                val current = System.currentTimeMillis()
                val today = SimpleDateFormat("yyyy-MM-dd").format(Date(current))
                // Shows the VIP dialog at most once per calendar day: pay_switch_st must be 1,
                // svip must be allowed and the stored skip date must not equal today's yyyy-MM-dd.
                if ((config?.pay_switch_st ?: 0) == 1 && AppPrefs.canOpenSvip() && AppPrefs.getActivitySkip() != today) {
                    VipActivityDialog(this@MainActivity).show()
                    AppPrefs.setActivitySkip(today)
                }

            }
        })
    }

    /**
     * The TYPE values are the "type" field in push JSON; handleAction uses 1, 2, 3 and 5, while
     * handlePushMessage uses only 4.
     */
    companion object {
        const val TYPE_SHUJIA = 1
        const val TYPE_DETAIL = 2
        const val TYPE_WEB = 3
        const val TYPE_PROMPT = 4
        const val TYPE_SHUCHENG = 5

        private const val pushExtrasKey = "PUSH_EXTRAS"

        private const val exitInterval = 1000L

        operator fun invoke(context: Context?, pushExtras: String?) {
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra(pushExtrasKey, pushExtras)
            // A context that is not an Activity needs NEW_TASK; CLEAR_TASK also clears the
            // existing task so MainActivity starts fresh.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // The drawer close is posted even when context is null and nothing is started.
            EventPoster.postCloseDrawer()
            context?.startActivity(intent)
        }

        fun invokeToSC(context: Context?) {
            // Builds the minimal JSON that handleAction maps to the book-city tab.
            invoke(context, "{\"type\":$TYPE_SHUCHENG}")
        }

        fun invokeToSJ(context: Context?) {
            invoke(context, "{\"type\":$TYPE_SHUJIA}")
        }
    }
}

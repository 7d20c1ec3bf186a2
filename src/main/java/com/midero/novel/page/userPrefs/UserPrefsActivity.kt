/*
 * Lets the user pick a sex, then, for logged-in users outside sex-only mode, fetch categories for
 * that sex and save a selection to the server. The pick is stored in AppPrefs and announced
 * through EventPoster. mPageState records whether the sex page or the category page is showing.
 * finish is overridden so that on the category page it steps back to the sex page, and only
 * realFinish closes the activity. Both network calls show a loading indicator that their onFinish
 * hides.
 */
package com.midero.novel.page.userPrefs

import android.app.Activity
import android.content.Intent
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.bean.MyselfCateResp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_user_prefs.*

/***
 * 选择性别之后加载分类并且记录首选项
 */
class UserPrefsActivity : BaseActivity(), View.OnClickListener {

    // Created in configViews; its selectedCates supplies the body of the save request.
    var mCateSelectAdapter: CateSelectAdapter? = null

    // When true, a sex click stores the choice and closes, so mPageState never leaves PAGE_SEX.
    var onlySetSex = false

    companion object {
        private const val ONLY_SET_SEX = "ONLY_SET_SEX"

        /**
         * Opens the preferences; onlySetSex asks only for the sex (first launch), with a skip
         * button and no categories.
         */
        @JvmStatic
        fun start(context: Activity, onlySetSex: Boolean) {
            context.startActivity(Intent(context, UserPrefsActivity::class.java).putExtra(ONLY_SET_SEX, onlySetSex))
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }

        /**
         * Values of mPageState; showPage switches on them.
         */
        const val PAGE_SEX = 0
        const val PAGE_CATE = 1
    }

    override fun configViews() {

        // A missing extra defaults to false, which is normal mode.
        onlySetSex = intent.getBooleanExtra(ONLY_SET_SEX, false)

        if (onlySetSex) {
            mTitleTv.setRightContent("跳过")
            mTitleTv.setLeftSrc(R.color.transparent)
            mTitleTv.setOnClickRightListener {
                // mPageState is still PAGE_SEX here, so finish posts the change event and closes
                // the screen.
                MobclickAgent.onEvent(this, "1", "跳过")
                finish()
            }
        } else {
            mTitleTv.setLeftSrc(R.drawable.ic_back_black)
            // Goes through the overridden finish, so on the category page this steps back to the
            // sex page instead of closing.
            mTitleTv.setOnClickLeftListener {
                finish()
            }
            // The right text reads "去书架" only on the category page; on the sex page it is empty
            // and the click does nothing.
            mTitleTv.setOnClickRightListener {
                if (mPageState == PAGE_CATE) {
                    realFinish()
                }
            }
        }

        mSexSelectBoyView.setOnClickListener(this)
        mSexSelectGirlView.setOnClickListener(this)
        mSavePrefsBtn.setOnClickListener(this)

        mCateSelectAdapter = CateSelectAdapter(this, mCateSelectRv)
        mCateSelectRv.adapter = mCateSelectAdapter
    }

    override fun initDatas() {
        // showCateSex treats any value other than 1 as girl.
        showCateSex(AppPrefs.getCateSex())
    }

    override fun getLayoutId(): Int = R.layout.activity_user_prefs

    override fun getPageName(): String = "用户偏好页面"

    override fun onClick(v: View?) {

        val sex: Int
        // Sex codes are 1 for boy and 2 for girl. The code is stored and the recommend event
        // posted before branching, so both paths keep the choice.
        if (v == mSexSelectBoyView) {
            sex = 1
            AppPrefs.setCateSex(sex)
            EventPoster.postLoadRecommendBook()
            //加载推荐分类和所选性别的数据
            if (!onlySetSex && UserManager.isLogin()) {
                showCateSex(sex)
                loadCate(sex)
            } else {
                MobclickAgent.onEvent(this, "1", "男")
                finish()
            }
        } else if (v == mSexSelectGirlView) {
            sex = 2
            AppPrefs.setCateSex(sex)
            EventPoster.postLoadRecommendBook()
            //加载推荐分类和所选性别的数据
            if (!onlySetSex && UserManager.isLogin()) {
                showCateSex(sex)
                loadCate(sex)
            } else {
                MobclickAgent.onEvent(this, "1", "女")
                finish()
            }
        } else if (v == mSavePrefsBtn) {
            val selectedCates = mCateSelectAdapter?.selectedCates
            if (selectedCates == null || selectedCates.isEmpty()) {
                ToastUtils.show("请选择至少一个分类")
            } else {
                showLoading()
                // Reads selectedCates from the adapter again instead of reusing the checked local.
                NovelApi.getInstance().saveMyselfCate(mCateSelectAdapter?.selectedCates).subscribe(object : EmptyResultSubscriber<Base>() {

                    override fun onSuccess(result: Base?) {
                        super.onSuccess(result)
                        // Closes directly, skipping finish's postChangeScPage event and exit
                        // animation.
                        realFinish()
                    }

                    override fun onFailure(message: String?) {
                        super.onFailure(message)
                        ToastUtils.show("保存失败，请检查网络")
                    }

                    // onFinish gets the outcome through isSuccess, so hiding the loader here
                    // leaves it out of onSuccess and onFailure.
                    override fun onFinish(isSuccess: Boolean, result: Base?, exp: Throwable?) {
                        super.onFinish(isSuccess, result, exp)
                        hideLoading()
                    }
                })
            }
        }
    }


    // Switches to the category page only on success. On failure the sex page stays, with the new
    // sex highlighted.
    fun loadCate(sex: Int) {
        showLoading()
        NovelApi.getInstance().getMyselfCate(sex).subscribe(object : EmptyResultSubscriber<MyselfCateResp>() {

            override fun onSuccess(result: MyselfCateResp?) {
                super.onSuccess(result)
                showPage(PAGE_CATE)
                mCateSelectAdapter?.setData(result?.rows)
            }

            override fun onFinish(isSuccess: Boolean, result: MyselfCateResp?, exp: Throwable?) {
                super.onFinish(isSuccess, result, exp)
                hideLoading()
            }
        })
    }

    private fun showCateSex(sex: Int) {
        if (sex == 1) {
            mBoySelectView.setImageResource(R.drawable.sex_selected)
            mGirlSelectView.setImageResource(R.drawable.sex_unselected)
        } else {
            mGirlSelectView.setImageResource(R.drawable.sex_selected)
            mBoySelectView.setImageResource(R.drawable.sex_unselected)
        }
    }

    // Starts on the sex page; only showPage changes it.
    var mPageState = PAGE_SEX

    private fun showPage(pageState: Int) {
        when (pageState) {
            PAGE_SEX -> {
                mPageState = PAGE_SEX
                mSexContainer.visibility = View.VISIBLE
                mCateContainer.visibility = View.GONE
                mTitleTv.setRightContent("")
            }

            PAGE_CATE -> {
                mPageState = PAGE_CATE
                mSexContainer.visibility = View.GONE
                mCateContainer.visibility = View.VISIBLE
                mTitleTv.setRightContent("去书架")
            }
        }
    }

    // Back goes through finish on every Android version (newer ones no longer call finish for the
    // root of a task), so the two steps below apply to it.
    override fun onBackPressed() {
        finish()
    }

    // Example: on the category page, the first back press calls showPage(PAGE_SEX) and stays open.
    // A second press closes via realFinish and posts the stored sex.
    override fun finish() {
        if (mPageState == PAGE_SEX) {
            realFinish()
            EventPoster.postChangeScPage(AppPrefs.getCateSex())
            // Called after super.finish so the slide-out applies to this activity's exit.
            overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
        } else {
            showPage(PAGE_SEX)
        }
    }

    // Closes without the page logic; used by a successful save and by "去书架".
    fun realFinish() {
        super.finish()
    }

}

/*
 * Lists books of one category in a vertical RecyclerView with pull-to-refresh and load-more, and
 * is started through Factory.invoke with the category id and name as extras. getLayoutId reads
 * those extras, and configViews finds the views and wires the title buttons and the refresh
 * listener. initDatas then sets the screen title and requests page 1 through loadData.
 */
package com.midero.novel.page.type

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.support.ChangeTabEvent
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import org.greenrobot.eventbus.EventBus

class TypeActivity : BaseActivity() {

    private var mTypeId = 0
    private var mTypeName: String? = null

    private var mTitleView: TitleView? = null
    private var mBookRv: RecyclerView? = null
    private var mSrl: RefreshLoadLayout? = null

    private var mBookListAdapter: BookListAdapter? = null
    private var mCurrentPage = 1

    override fun getLayoutId(): Int {
        // When the TYPE_ID extra is absent, the category id falls back to 3.
        mTypeId = intent.getIntExtra(TYPE_ID, 3)
        mTypeName = intent.getStringExtra(TYPE_NAME)
        return R.layout.activity_type
    }

    override fun configViews() {
        mTitleView = findViewById(R.id.view_title)
        mBookRv = findViewById(R.id.rv_book)
        mSrl = findViewById(R.id.srl_sc)
        mBookRv?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false)
        mBookListAdapter = BookListAdapter(this)
        mBookRv?.adapter = mBookListAdapter
        // The right title button closes this screen and posts ChangeTabEvent(1) on the default
        // EventBus, so a subscriber elsewhere can switch tabs.
        mTitleView?.setOnClickRightListener(object : TitleView.OnClickRightListener {
            override fun onClickRight() {
                finish()
                EventBus.getDefault().post(ChangeTabEvent(1))
            }
        })
        mTitleView?.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        mSrl?.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                loadData(1)
                // The refresh indicator is ended on a fixed 300 ms timer rather than when
                // loadData's result arrives.
                mSrl?.postDelayed(object : Runnable {
                    override fun run() {
                        mSrl?.finishRefreshLoad()
                    }

                }, 300)
            }

            override fun onLoadMore() {
                // Requests the page after mCurrentPage, for example page 2 while mCurrentPage is
                // 1.
                loadData(mCurrentPage + 1)
                mSrl?.postDelayed(object : Runnable {
                    override fun run() {
                        mSrl?.finishRefreshLoad()
                    }

                }, 300)
            }
        })
    }

    override fun initDatas() {
        mTitleView?.setTitle(mTypeName)
        showLoading()
        loadData(1)
    }

    private fun loadData(page: Int) {

    }

    override fun getPageName(): String {
        return "垃圾页面"
    }

    /**
     * Pairs with the in_from_right entry animation in invoke, so the screen slides back out to the
     * right.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object Factory {
        private val TYPE_ID = "TYPE_ID"
        private val TYPE_NAME = "TYPE_NAME"

        /**
         * Both extras use the private keys above, which getLayoutId reads back, so the names stay
         * matched within this class.
         */
        fun invoke(activity: Activity, cateId: Int?, cateName: String?) {
            val intent = Intent(activity, TypeActivity::class.java)
            intent.putExtra(TYPE_ID, cateId)
            intent.putExtra(TYPE_NAME, cateName)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}

/*
 * Shows a book's hot comments and newest comments in one list, and lets the user refresh, page
 * through and post comments. The book id comes from the launching intent set by the companion
 * invoke, and every request is keyed by it. The first load and pull-to-refresh fetch the hot
 * comments and the first page of new comments. Load-more asks for the new comments after the
 * adapter's last cid and appends them. A RefreshCommentEvent for the same book triggers the same
 * reload as a refresh.
 */
package com.midero.novel.page.detail.moreComment

import android.app.Activity
import android.content.Intent
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetCommentsResp
import com.midero.novel.bean.support.RefreshCommentEvent
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.detail.dialog.CommentOptionsDialog
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_more_comment.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @program MoreCommentActivity
 * @description 详情页更多评论页面
 */
class MoreCommentActivity : BaseActivity() {
    companion object {
        val BOOK_ID = "BOOK_ID"

        /**
         * Lets callers write MoreCommentActivity(activity, id). A null bookId starts nothing, and
         * the slide-in transition here pairs with the slide-out in finish.
         */
        operator fun invoke(context: Activity, bookId: Int?) {
            bookId?.let {
                context.startActivity(
                    Intent(context, MoreCommentActivity::class.java)
                        .putExtra(BOOK_ID, it)
                )
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    private var mBookId = 0
    private var mMoreCommentAdapter: MoreCommentAdapter? = null
    override fun getLayoutId(): Int {
        // The id is read here and defaults to 0 when the extra is absent, so mBookId stays 0 until
        // this runs.
        mBookId = intent.getIntExtra(BOOK_ID, 0)
        return R.layout.activity_more_comment
    }

    override fun configViews() {
        mMoreCommentAdapter = MoreCommentAdapter(this, mBookId, mMoreCommentRv)
        mMoreCommentRv.adapter = mMoreCommentAdapter
        mMoreCommentContainer.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                // Pages by the adapter's last cid. With no adapter, the 0 fallback makes
                // getNewComments replace the list instead of appending to it.
                getNewComments(mMoreCommentAdapter?.getLastCid() ?: 0)
                // The loading indicator is closed after a fixed 600 ms, not when the request
                // returns.
                mMoreCommentContainer.postDelayed({
                    mMoreCommentContainer.finishRefreshLoad()
                }, 600)
            }

            override fun onRefresh() {
                getNewComments(0)
                getHotComments()
                mMoreCommentContainer.postDelayed({
                    mMoreCommentContainer.finishRefreshLoad()
                }, 600)
            }
        })
        mMoreCommentTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        mBottomView.setOnClickListener {
            CommentOptionsDialog(mBookId, this).show()
        }
    }

    override fun initDatas() {
        getHotComments()
        getNewComments(0)
    }

    private fun getHotComments() {
        NovelApi.getInstance()
            .getHotComments(mBookId)
            .subscribe(object : EmptyResultSubscriber<GetCommentsResp>() {
                override fun onSuccess(getCommentsResp: GetCommentsResp) {
                    if (getCommentsResp.code == 200) {
                        mMoreCommentAdapter?.let {
                            it.setHotComments(getCommentsResp.rows)
                        }
                    }
                }
            })
    }

    private fun getNewComments(lastCid: Int) {
        NovelApi.getInstance()
            .getNewCommentsPage(mBookId, lastCid)
            .subscribe(object : EmptyResultSubscriber<GetCommentsResp>() {
                override fun onSuccess(getCommentsResp: GetCommentsResp) {
                    if (getCommentsResp.code == 200) {
                        // A null rows list compares unequal to 0, so only a non-null empty page
                        // can show the toast. The toast is skipped when the adapter reports a last
                        // cid of 0, as on a first load of a book with no comments. It is shown
                        // when paging past, say, cid 57 returns nothing.
                        if (getCommentsResp.rows?.size == 0) {
                            val cid = mMoreCommentAdapter?.getLastCid()
                            if (cid == null || cid != 0)
                                ToastUtils.show("已经到底部了~")
                        }
                        // A lastCid of 0 marks a first page, so the rows replace the list; any
                        // other value appends them after the existing rows.
                        if (lastCid == 0) {
                            mMoreCommentAdapter?.setNewComments(getCommentsResp.rows)
                        } else {
                            mMoreCommentAdapter?.addNewComments(getCommentsResp.rows)
                        }
                    }
                }
            })
    }

    /**
     * Delivered on the main thread. Events for other books are ignored, and a match reloads both
     * lists from the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshComment(event: RefreshCommentEvent) {
        if (event.bookId == mBookId) {
            getHotComments()
            getNewComments(lastCid = 0)
        }
    }

    override fun finish() {
        // The exit animation is set after super.finish so that it replaces the default close
        // transition.
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getPageName(): String {
        return "更多评论页面"
    }
}

/*
 * Shows one hot topic's details in a vertical list. The caller passes a type and a topic id as
 * intent extras; configViews reads them and wires the adapter, and initDatas fetches the topic
 * through NovelApi. A response with code 200 sets the screen title and either replaces or extends
 * the adapter's rows, depending on type. The loading indicator is shown before each fetch and
 * hidden when the request completes, or after a short delay when offline.
 */
package com.midero.novel.page.topic.topicdetail

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.HotTopicDetailsResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import kotlinx.android.synthetic.main.activity_topic_detail.*

class TopicDetailActivity : BaseActivity() {

    // Read from the "type" extra; 0 makes a successful fetch replace the list, and any other value
    // appends to it.
    var type: Int = 0

    var topicid: Int = 0

    // Reset to 1 after each successful fetch; the request itself is not given a page.
    private var mCurrentPage: Int = 1

    var mTopicDetailAdapter: TopicDetailAdapter? = null

    override fun configViews() {

        type = intent.getIntExtra("type", 0)
        topicid = intent.getIntExtra("topicid", 0)

        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        mTopicDetailAdapter = TopicDetailAdapter(this)
        rvTopicDe.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvTopicDe.adapter = mTopicDetailAdapter

        // The page number the adapter reports is ignored; any item click repeats the whole fetch
        // for the same topic.
        mTopicDetailAdapter?.setOnItemClickListener(object : TopicDetailAdapter.OnItemClickListener{
            override fun onItemClick(currentPage: Int) {
                initDatas()
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_topic_detail
    }

    override fun initDatas() {
        showLoading()
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // When offline, no request is made: after 500 ms the adapter is set to page 1 and the
            // indicator shown above is hidden, so showLoading and hideLoading stay paired.
            rvTopicDe.postDelayed(object : Runnable {
                override fun run() {
                    mTopicDetailAdapter?.setPage(1)
                    hideLoading()
                }

            }, 500)
            return
        }

        getTopicDetailResp(topicid)
    }

    fun getTopicDetailResp(topicId: Int) {
        NovelApi.getInstance().getHotTopicDetails(topicId).subscribe(object : EmptyResultSubscriber<HotTopicDetailsResp>() {
            override fun onSuccess(resp: HotTopicDetailsResp?) {
                super.onSuccess(resp)
                resp?.let {
                    if (resp.code == 200) {
                        viewTitleTop.setTitle(resp.rows?.title)
                        if (type == 0) {
                            mTopicDetailAdapter?.setData(resp.rows)
                        } else {
                            mTopicDetailAdapter?.appendData(resp.rows)
                        }
                        mCurrentPage = 1
                    }
                }
            }

            override fun onFailure(error: String?) {
                super.onFailure(error)
            }

            // Paired with the showLoading in initDatas; it hides the indicator whatever success
            // flag or error is passed in.
            override fun onFinish(success: Boolean, result: HotTopicDetailsResp?, error: Throwable?) {
                hideLoading()
            }
        })
    }

    override fun getPageName(): String {
        return "专题"
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        /**
         * A null caller is ignored; otherwise the topic screen slides in from the right, and
         * finish() reverses this with out_to_right.
         */
        fun invoke(context: Activity?, type: Int, topicid: Int) {
            if (context == null) return
            val intent = Intent(context, TopicDetailActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("topicid", topicid)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }


}

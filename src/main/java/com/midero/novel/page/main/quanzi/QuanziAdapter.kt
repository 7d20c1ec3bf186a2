/*
 * Shows a two-column grid of a circle page with up to two sections: hot topics and shared book
 * lists. setData flattens a response into mData, storing each row's view type and item together.
 * getItemViewType, the span lookup and each view holder all read that same list by position. Title
 * rows span the full width and lead to a full listing when clicked. Item rows open a topic or
 * book-list detail screen after logging an analytics event. Every click handler casts mContext to
 * Activity.
 */
package com.midero.novel.page.main.quanzi

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.GetCircleResp
import com.midero.novel.bean.Topicinfo
import com.midero.novel.bean.BookListSquare
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.booklist.BookListSquareActivity
import com.midero.novel.page.booklistdetail.BookListDetailActivity
import com.midero.novel.page.topic.TopicListActivity
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.XList
import com.umeng.analytics.MobclickAgent
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_booklist_s.*

class QuanziAdapter(
        private val mContext: Context,
        rv: RecyclerView
) : RecyclerView.Adapter<QuanziAdapter.BaseVH>() {

    // Used as the grid's column count and as the span of a title row, so a title always fills one
    // row.
    val SPAN_COUNT = 2
    private var mResp: GetCircleResp.CircleResp? = null
    private val mLayoutInflater: LayoutInflater =
            LayoutInflater.from(mContext)

    // Holds one view type and one item per adapter position. getItemViewType, onBindViewHolder and
    // the holders' click handlers all read from it.
    private val mData = XList()

    // The view type of each row in mData picks its layout in onCreateViewHolder and its span in
    // the lookup.
    val TYPE_HOT_TITLE = 1
    val TYPE_HOT_ITEM = 2
    val TYPE_SHARE_TITLE = 3
    val TYPE_SHARE_BOOK = 4

    init {
        // The constructor installs the layout manager on the given RecyclerView, so callers should
        // not set another one.
        val lm = GridLayoutManager(mContext, SPAN_COUNT)
        // Section titles take the whole row, items take one column
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reading the type through the adapter keeps spans in step with whatever setData
                // last built.
                return when (getItemViewType(position)) {
                    TYPE_HOT_TITLE, TYPE_SHARE_TITLE -> SPAN_COUNT
                    else -> 1
                }
            }
        }
        rv.layoutManager = lm
    }

    // Rebuilds mData from scratch. A section is added only when its list is non-empty, and then a
    // title row comes before its items. Example: 3 hot and 2 share entries give 7 rows: title at
    // 0, hot at 1–3, title at 4, share at 5–6. A null response leaves the grid empty.
    fun setData(resp: GetCircleResp.CircleResp?) {
        mResp = resp
        mData.clear()
        val current = mResp
        if (current != null) {
            if ((current.hot?.size ?: 0) > 0) {
                mData.add(TYPE_HOT_TITLE, "热门专题")
                mData.addAll(TYPE_HOT_ITEM, mResp?.hot)
            }
            if ((current.share?.size ?: 0) > 0) {
                mData.add(TYPE_SHARE_TITLE, "共享书单")
                mData.addAll(TYPE_SHARE_BOOK, mResp?.share)
            }
        }
        // The whole list has been replaced, so a full refresh is needed rather than item-range
        // notifications.
        notifyDataSetChanged()
    }

    // Gives every row holder one bind entry point. The onClick here does nothing, so a holder
    // reacts to clicks only if it overrides onClick and registers itself as a listener.
    abstract class BaseVH(
            override val containerView: View?
    ) : RecyclerView.ViewHolder(containerView),
            View.OnClickListener, LayoutContainer {

        override fun onClick(v: View?) {}

        abstract fun bindData(any: Any?)

    }

    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // Any type other than the two title types and TYPE_SHARE_BOOK falls to the else branch, so
        // TYPE_HOT_ITEM rows get DataVH2.
        return when (viewType) {
            TYPE_HOT_TITLE, TYPE_SHARE_TITLE -> {
                val view: View = mLayoutInflater.inflate(R.layout.item_sc_title_new, parent, false)
                ReadMoreTitleVH(view)
            }
            TYPE_SHARE_BOOK -> {
                val view: View = mLayoutInflater.inflate(R.layout.item_booklist_s, parent, false)
                VH(view)
            }
            else -> {
                val view: View = mLayoutInflater.inflate(R.layout.item_quanzi, parent, false)
                DataVH2(view)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    // Binds a section title row. The row's own type, looked up by adapter position, chooses the
    // leader icon and the click target.
    inner class ReadMoreTitleVH(
            containerView: View
    ) : BaseVH(containerView), View.OnClickListener {

        val mScTitleView = containerView.findViewById<CateTitleView>(R.id.mScTitleView)
        val mTopOpIv = containerView.findViewById<ImageView>(R.id.mTopOpIv)
        val mTopOpTv = containerView.findViewById<TextView>(R.id.mTopOpTv)
        val mClickStubView = containerView.findViewById<View>(R.id.mClickStubView)

        init {
            mScTitleView.setLeaderColor(ResourcesCompat.getColor(mContext.resources, R.color.colorPrimary, mContext.theme))
            // Only the stub view is listened to, so clicks elsewhere on the title row do nothing.
            mClickStubView.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            // Title rows are filled from setData with a String, so this cast holds for the rows it
            // builds.
            val title: String = any as String
            when (mData.getItemType(adapterPosition)) {
                TYPE_HOT_TITLE -> {
                    mScTitleView.setLeaderResource(R.drawable.ic_man)
                }
                else -> {
                    mScTitleView.setLeaderResource(R.drawable.ic_chuban)
                }
            }
            mScTitleView.setTitle(title)
            mTopOpIv.setImageResource(R.drawable.ic_more)
            mTopOpTv.text = "查看更多"
        }

        override fun onClick(v: View?) {
            // The type is read at click time through adapterPosition, so a hot-topics title leads
            // to TopicListActivity and any other title to BookListSquareActivity.
            if (v == mClickStubView) {
                when (mData.getItemType(adapterPosition)) {
                    TYPE_HOT_TITLE -> TopicListActivity(mContext as Activity)
                    else -> BookListSquareActivity(mContext as Activity)
                }
            }
        }
    }

    // Binds one hot topic as a cover image only. The click handler uses the Topicinfo kept by the
    // last bind.
    internal inner class DataVH2(
            itemView: View
    ) : BaseVH(itemView), View.OnClickListener {

        var mItemData: Topicinfo? = null
        var mHotCoverSv: SimpleDraweeView = itemView.findViewById(R.id.mHotCoverSv)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            if (any == null) return
            mItemData = any as Topicinfo
            ImageLoaderHelper.load(mHotCoverSv, mItemData?.cover)
        }

        override fun onClick(v: View?) {
            mItemData?.let { item ->
                val show_type = item.show_type
                // The event is logged whenever a topic is bound, even when it has no id and no
                // screen opens.
                MobclickAgent.onEvent(
                    mContext,
                    "15",
                    "展示${mData.getSectionIndex(adapterPosition)}1"
                )
                // The detail screen receives the topic's show_type along with its id.
                mItemData?.id?.let { id ->
                    TopicDetailActivity.invoke(
                        mContext as Activity,
                        show_type,
                        id)
                }
            }
        }
    }

    // Binds one shared book list. Its views are looked up through the LayoutContainer synthetic
    // properties on containerView.
    inner class VH(
            itemView: View
    ) : BaseVH(itemView) {

        private var itemData: BookListSquare? = null
        override fun onClick(v: View?) {
            super.onClick(v)
            // Unlike DataVH2, the analytics event is sent only when the book list has an id.
            itemData?.let { data ->
                data.id?.let { id ->
                    MobclickAgent.onEvent(
                        mContext,
                        "22",
                        "展示${mData.getSectionIndex(adapterPosition)}1"
                    )
                    BookListDetailActivity(mContext as Activity, id)
                }
            }
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            if (any == null) return
            itemData = any as BookListSquare
            mBookListName.text = itemData?.title
            mBookListDes.text = itemData?.content
            // The count is shown with a suffix; for example, a book_count of 12 shows "12本".
            mBookNumTv.text = "${itemData?.book_count}本"
            mBookAddNumTv.text = "${itemData?.collect_num}收藏"
            // The cover list is read by index. The third entry goes to cover view 3 and the first
            // entry to cover view 1; a missing entry leaves its view without an image.
            ImageLoaderHelper.load(iv_book_cover_3, itemData?.cover?.getOrNull(2))
            ImageLoaderHelper.load(iv_book_cover_2, itemData?.cover?.getOrNull(1))
            ImageLoaderHelper.load(iv_book_cover_1, itemData?.cover?.getOrNull(0))
        }

    }

}

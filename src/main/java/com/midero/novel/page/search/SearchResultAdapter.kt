/*
 * Shows either search suggestions or search results in one RecyclerView grid, built from grouped
 * entries held in an XList. Each group key ORs a view type in its top byte with a group number in
 * its low bits. getItemViewType masks the type back out, and that type picks both the view holder
 * and the grid span. setAutoComplete and setSearchRst each clear the data and refill it, and
 * addSearchRst appends to the last group. The holders show shelf state from BookDownloadStore, and
 * a RefreshCollectionListEvent rebinds every row while the adapter is attached.
 */
package com.midero.novel.page.search

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.AutoCompletes
import com.midero.novel.bean.Books
import com.midero.novel.bean.support.RefreshCollectionListEvent
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.read.ReadActivity
import com.midero.novel.utils.ToastUtils
import com.midero.novel.utils.XList
import com.midero.novel.utils.ImageLoaderHelper
import kotlinx.android.extensions.LayoutContainer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Adapter that also installs its own GridLayoutManager on the RecyclerView passed in, so callers
 * must not set another layout manager afterwards.
 */
class SearchResultAdapter(
    private val mContext: Context,
    rv: RecyclerView
) :
    RecyclerView.Adapter<SearchResultAdapter.BaseVH>() {


    /**
     * Read only by AutoCompleteVH clicks; while it is null, tapping a suggestion does nothing.
     * setOnSearchEventListener writes the same field.
     */
    var mOnSearchEventListener: SearchCallback? = null
    private val mRecyclerView: RecyclerView = rv
    private val mLayoutInflater: LayoutInflater =
        LayoutInflater.from(mContext)
    /**
     * Declared above the init block so that it is already built when init fills it; Kotlin runs
     * property initializers and init blocks in source order.
     */
    private val mData = XList()

    init {
        // Needs mRecyclerView, which is assigned above; the span lookup reads mData lazily at
        // layout time, not here.
        initLayoutManager()
        // 按展示顺序预先登记各分组
        mData.putAll(AUTO_COMPLETE, null)
        mData.putAll(BEST_RST, null)
        mData.putAll(TOP_RST, null)
        mData.putAll(SIMILAR_TITLE, null)
        mData.putAll(SIMILAR_BOOK, null)
        mData.putAll(MID_RST, null)
        mData.putAll(HOT_TITLE, null)
        mData.putAll(HOT_BOOK, null)
        mData.putAll(BOTTOM_RST, null)
    }

    private fun initLayoutManager() {

        val manager = GridLayoutManager(mContext, SPAN)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Span follows the masked view type, so all entries of a group get the same width.
                val viewType = getItemViewType(position)
                if (viewType == TYPE_AUTO_COMPLETE ||
                    viewType == TYPE_DETAIL_RST ||
                    viewType == TYPE_COMMON_RST ||
                    viewType == TYPE_OTHER_TITLE) {
                    return SPAN
                } else if (viewType == TYPE_OTHER_BOOK) {
                    // Book tiles in the similar and hot groups take one of SPAN (4) cells, so four
                    // tiles share a row; every other type, including unknown ones, fills the whole
                    // row.
                    return 1
                } else {
                    return SPAN
                }
            }
        }
        mRecyclerView.layoutManager = manager
    }

    /**
     * Replaces whatever is shown with suggestions; a null list leaves the adapter cleared.
     */
    fun setAutoComplete(list: List<AutoCompletes.AutoComplete>?) {
        mData.clear()
        if (list != null) {
            mData.putAll(AUTO_COMPLETE,list)
        }
        notifyDataSetChanged()
    }

    /**
     * Splits one result page by index: 0 goes to the best group, 1–2 to top, 3–6 to similar, 7–8
     * to mid, 9–12 to hot, and 13 onward to bottom. For example, 10 books give best [0], top
     * [1,2], similar [3..6], mid [7,8] and hot [9]. Each titled group gets its title only when it
     * has at least one book.
     */
    fun setSearchRst(list: List<Books.Book>?) {
        // The suggestions and the earlier results are cleared before the new groups are put.
        mData.clear()
        if (list != null) {
            if (list.isNotEmpty()) {
                mData.put(BEST_RST,list[0])
            }
            if (list.size > 1) {
                // The end index is capped at the list size, so a 2-book list puts only index 1
                // here.
                mData.putAll(TOP_RST,list.subList(1, if (list.size > 3) 3 else list.size))
            }
            if (list.size > 3) {
                mData.put(SIMILAR_TITLE,"搜索本书的书友也阅读了")
                mData.putAll(SIMILAR_BOOK,list.subList(3, if (list.size > 7) 7 else list.size))
            }
            if (list.size > 7) {
                mData.putAll(MID_RST, list.subList(7, if (list.size > 9) 9 else list.size))
            }
            if (list.size > 9) {
                mData.put(HOT_TITLE,"今日书友最热榜单")
                mData.putAll(HOT_BOOK,list.subList(9, if (list.size > 13) 13 else list.size))
            }
            if (list.size > 13) {
                // Only this group is open-ended, which is what addSearchRst appends to.
                mData.putAll(BOTTOM_RST, list.subList(13, list.size))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Appends a further page only when the bottom group already has items, which setSearchRst
     * gives it only for lists of more than 13 books. Otherwise the page is dropped and no notify
     * happens.
     */
    fun addSearchRst(list: List<Books.Book>?) {
        if (list != null) {
            if (mData.getList(BOTTOM_RST).isNotEmpty()) {
                mData.addAll(BOTTOM_RST, list)
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // 分组标识的高位即条目类型
        return mData.getItemType(position) and 0x7f000000
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (viewType) {
            TYPE_AUTO_COMPLETE -> AutoCompleteVH(mLayoutInflater.inflate(R.layout.item_auto_complete, parent, false))
            TYPE_DETAIL_RST -> DetailRstVH(mLayoutInflater.inflate(R.layout.item_detail_search_rst, parent, false))
            TYPE_COMMON_RST -> RstVH(mLayoutInflater.inflate(R.layout.item_search_rst, parent, false))
            TYPE_OTHER_TITLE -> OtherTitleVH(mLayoutInflater.inflate(R.layout.item_search_other_title, parent, false))
            TYPE_OTHER_BOOK -> OtherBookVH(mLayoutInflater.inflate(R.layout.item_search_other_book, parent, false))
            else -> RstVH(mLayoutInflater.inflate(R.layout.item_search_rst, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    fun setOnSearchEventListener(l: SearchCallback) {
        mOnSearchEventListener = l
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Registration is tied to attachment, so shelf events are received only while a
        // RecyclerView holds this adapter; onDetachedFromRecyclerView undoes it.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onRefreshCollection(event: RefreshCollectionListEvent) {
        // Rebinds every row, so the shelf labels are read again from BookDownloadStore.
        notifyDataSetChanged()
    }

    //##############################创建ViewHolder##############################

    inner class AutoCompleteVH(itemView: View?) : SearchResultAdapter.BaseVH(itemView), View.OnClickListener {
        private val mAutoTv: TextView?
        private var mItemData: AutoCompletes.AutoComplete? = null

        init {
            // The cast is not null-safe, so a layout without tv_auto_complete throws here.
            mAutoTv = itemView?.findViewById<View>(R.id.tv_auto_complete) as TextView
            itemView?.setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            if (o !is AutoCompletes.AutoComplete) {
                return
            }
            val autoComplete = o
            mItemData = autoComplete
            mAutoTv?.text = autoComplete.book_name
        }

        override fun onClick(v: View) {
            // Passes the bound suggestion's book name on as a new query; it is null if nothing was
            // bound yet.
            mOnSearchEventListener?.performSearch(mItemData?.book_name)
        }
    }

    inner class RstVH(itemView: View?) :
            SearchResultAdapter.BaseVH(itemView), View.OnClickListener {
        private var mItemData: Books.Book? = null

        init {
            itemView?.setOnClickListener(this)
            // The whole row and the add-to-shelf label share this listener; onClick tells them
            // apart by comparing views.
            itemView?.findViewById<View>(R.id.mRstAddShujiaTv)?.setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            // A non-Book value leaves the holder unchanged, so a recycled holder would keep its
            // previous book's content and click target.
            if (o !is Books.Book) {
                return
            }
            val item = o
            mItemData = item
            ImageLoaderHelper.load(
                    itemView!!.findViewById<SimpleDraweeView>(R.id.mRstBookIconIv),
                    item.cover)
            itemView.findViewById<TextView>(R.id.mRstBookTitleTv)?.text = item.book_name
            itemView.findViewById<TextView>(R.id.mRstBookAuthorTv)?.text = item.author
            itemView.findViewById<TextView>(R.id.mRstBookIntroTv)?.text = item.intro
            itemView.findViewById<TextView>(R.id.mRstBookSizeTv)?.text = "${item.size}万"
            itemView.findViewById<TextView>(R.id.mRstBookCateNameTv)?.text = item.cate_name
            if (TextUtils.isEmpty(item.cate_name)) {
                // INVISIBLE rather than GONE keeps the row layout the same width whether or not a
                // category is present.
                itemView.findViewById<TextView>(R.id.mRstBookCateNameTv)?.visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.mRstBookCateNameTv)?.visibility = View.VISIBLE
            }
            // Only status 0 shows the serialized label; null and every other value show the
            // finished label.
            if (item.status == null || item.status != 0) {
                itemView.findViewById<TextView>(R.id.mRstBookStatusTv)?.text = "完结"
            } else {
                itemView.findViewById<TextView>(R.id.mRstBookStatusTv)?.text = "连载"
            }
            val tvAddShuJia = itemView.findViewById<TextView>(R.id.mRstAddShujiaTv)
            // book_id is asserted non-null here, so a result without an id throws while binding.
            if (BookDownloadStore.contains(item.book_id!!)) {
                tvAddShuJia.text = "已加入"
                tvAddShuJia.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.common_h3, mContext.theme))
            } else {
                tvAddShuJia.text = "加书架"
                tvAddShuJia.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.colorPrimary, mContext.theme))
            }

        }

        override fun onClick(view: View) {
            if (view == itemView) {
                // The context must be an Activity or this cast throws. An unbound holder opens the
                // detail page with id 0.
                BookDetailActivity.start(mContext as Activity, mItemData?.book_id ?: 0)
            } else if (view == itemView.findViewById<View>(R.id.mRstAddShujiaTv)) {
                if (mItemData != null) {
                    // Adds the book only if it is absent, otherwise shows a toast. The label is
                    // not changed here; it changes on the next bind, for example after a
                    // RefreshCollectionListEvent.
                    if (!BookDownloadStore.contains(mItemData!!.book_id!!)) {
                        BookDownloadStore.add(mItemData!!)
                    } else {
                        ToastUtils.show("已加入书架")
                    }

                }
            }
        }
    }

    inner class DetailRstVH(itemView: View?) : SearchResultAdapter.BaseVH(itemView), View.OnClickListener {
        private var mItemData: Books.Book? = null

        init {
            itemView?.setOnClickListener(this)
            itemView?.findViewById<TextView>(R.id.mDetailRstAddShujiaTv)?.setOnClickListener(this)
            // Unlike the two calls above, this lookup is not null-safe, so the detail layout must
            // contain the start-read view.
            this.itemView.findViewById<TextView>(R.id.mDetailRstStartReadTv).setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            if (o !is Books.Book) {
                return
            }
            val item = o
            mItemData = item
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mDetailRstBookIconIv),
                    item.cover)
            itemView.findViewById<TextView>(R.id.mDetailRstBookTitleTv)?.text = item.book_name
            itemView.findViewById<TextView>(R.id.mDetailRstBookAuthorTv)?.text = item.author

            itemView.findViewById<TextView>(R.id.mDetailRstBookIntroTv)?.text = item.intro
            itemView.findViewById<TextView>(R.id.mDetailRstBookSizeTv)?.text = "${item.size}万"
            itemView.findViewById<TextView>(R.id.mDetailRstBookCateNameTv)?.text = item.cate_name
            if (TextUtils.isEmpty(item.cate_name)) {
                itemView.findViewById<TextView>(R.id.mDetailRstBookCateNameTv)?.visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.mDetailRstBookCateNameTv)?.visibility = View.VISIBLE
            }
            if (item.status == null || item.status != 0) {
                itemView.findViewById<TextView>(R.id.mDetailRstBookStatusTv)?.text = "完结"
            } else {
                itemView.findViewById<TextView>(R.id.mDetailRstBookStatusTv)?.text = "连载"
            }

            val tvAddShuJia = itemView.findViewById<TextView>(R.id.mDetailRstAddShujiaTv)
            if (BookDownloadStore.contains(item.book_id!!)) {
                tvAddShuJia.text = "已加入"
                tvAddShuJia.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.common_h3, mContext.theme))
            } else {
                tvAddShuJia.text = "加书架"
                tvAddShuJia.setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.colorPrimary, mContext.theme))
            }
        }

        override fun onClick(view: View?) {
            // Three click targets share one listener and are matched by looking their views up
            // again. The whole row is checked last.
            if (view == itemView.findViewById<View>(R.id.mDetailRstAddShujiaTv)) {
                if (mItemData != null) {
                    if (!BookDownloadStore.contains(mItemData!!.book_id!!)) {
                        BookDownloadStore.add(mItemData!!)
                    } else {
                        ToastUtils.show("已加入书架")
                    }

                }
            } else if (view == itemView.findViewById<View>(R.id.mDetailRstStartReadTv)) {
                if (mItemData != null) {
                    // Hands the whole bound book to the reader, not just its id.
                    ReadActivity.start(mContext as Activity,mItemData!!)
                }
            } else if (view == itemView) {
                if (mItemData != null) {
                    BookDetailActivity.start(mContext as Activity, mItemData!!.book_id!!)
                }
            }

        }
    }

    inner class OtherTitleVH(itemView: View?) : SearchResultAdapter.BaseVH(itemView) {

        override fun bindData(o: Any?) {
            // Title rows are bound with the plain strings that setSearchRst stores next to each
            // titled group.
            if (o !is String) {
                return
            }
            val title = o
            val tv = itemView.findViewById<TextView>(R.id.mRstOtherTitleTv)
            tv.text = title
        }
    }

    inner class OtherBookVH(itemView: View?) : SearchResultAdapter.BaseVH(itemView), View.OnClickListener {
        private var mItemData: Books.Book? = null

        init {
            itemView?.setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            if (o !is Books.Book) {
                return
            }
            val item = o
            mItemData = item
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mOtherRstBookIconIv), item.cover)
            itemView.findViewById<TextView>(R.id.mOtherRstBookTitleTv)?.text = item.book_name
            itemView.findViewById<TextView>(R.id.mOtherRstAuthorTv)?.text = item.author
        }

        override fun onClick(view: View?) {
            if (mItemData != null) {
                // Passes book_id without a fallback, unlike RstVH, so what happens with a null id
                // depends on BookDetailActivity.start.
                BookDetailActivity.start(mContext as Activity, mItemData!!.book_id)
            }
        }
    }

    /**
     * The View is asserted non-null when passed to RecyclerView.ViewHolder, so a null itemView
     * throws at construction. containerView exposes the same view for LayoutContainer.
     */
    abstract inner class BaseVH(itemView: View?) : RecyclerView.ViewHolder(itemView!!), LayoutContainer {
        override val containerView: View?
            get() = itemView

        abstract fun bindData(o: Any?)
    }

    companion object {
        /**
         * 每行格数
         */
        private const val SPAN = 4

        /**
         * View types sit only in the top byte so that group numbers in the low bits never change
         * the masked type.
         */
        private const val TYPE_AUTO_COMPLETE = 0x01000000
        private const val TYPE_DETAIL_RST = 0x02000000
        private const val TYPE_COMMON_RST = 0x03000000
        private const val TYPE_OTHER_TITLE = 0x04000000
        private const val TYPE_OTHER_BOOK = 0x05000000

        /**
         * Group numbers tell apart keys that share a view type. TOP_RST, MID_RST and BOTTOM_RST
         * all use TYPE_COMMON_RST and differ only here.
         */
        private const val GROUP_AUTO_COMPLETE = 0x0001
        private const val AUTO_COMPLETE = TYPE_AUTO_COMPLETE or GROUP_AUTO_COMPLETE

        /**
         * 组1 第一个条目为详情样式，其后两个为普通样式，均占满一行
         */
        private const val GROUP_RST_1 = 0x0002
        private const val BEST_RST = TYPE_DETAIL_RST or GROUP_RST_1
        private const val TOP_RST = TYPE_COMMON_RST or GROUP_RST_1

        /**
         * 搜索本书的书友也阅读了：标题占满一行，条目每个占1/4行
         */
        private const val GROUP_SIMILAR = 0x0003
        private const val SIMILAR_TITLE = TYPE_OTHER_TITLE or GROUP_SIMILAR
        private const val SIMILAR_BOOK = TYPE_OTHER_BOOK or GROUP_SIMILAR

        /**
         * 组2 普通样式，占满一行
         */
        private const val GROUP_RST_2 = 0x0004
        private const val MID_RST = TYPE_COMMON_RST or GROUP_RST_2

        /**
         * 今日书友最热榜单：标题占满一行，条目每个占1/4行
         */
        private const val GROUP_HOT = 0x0005
        private const val HOT_TITLE = TYPE_OTHER_TITLE or GROUP_HOT
        private const val HOT_BOOK = TYPE_OTHER_BOOK or GROUP_HOT

        /**
         * 组3 其余结果，占满一行，可继续追加
         */
        private const val GROUP_RST_3 = 0x0006
        private const val BOTTOM_RST = TYPE_COMMON_RST or GROUP_RST_3

    }
}

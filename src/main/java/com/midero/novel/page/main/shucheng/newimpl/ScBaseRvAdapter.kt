/*
 * Drives a mixed list of banner, section-title, book-cell, horizontal-book-list and footer rows
 * laid out on a four-column grid. Each entry in mData carries a raw type that getItemViewType
 * masks down to its top byte. That masked type picks a create* factory in onCreateViewHolder and a
 * column width in the span lookup. onBindViewHolder then passes the raw entry to the holder's
 * bindData, which checks or casts it. Book and banner clicks cast the adapter's context to
 * Activity, so the context must be an Activity. Constructing the adapter also installs its grid
 * layout manager on rv.
 */
package com.midero.novel.page.main.shucheng.newimpl

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.SlideInfo
import com.midero.novel.cache.UrlRouter
import com.midero.novel.commonViews.BannerView
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.fenlei.FenleiActivity
import com.midero.novel.page.finshbook.FinshBookActivity
import com.midero.novel.page.freebook.FreeBookActivity
import com.midero.novel.page.main.shucheng.newimpl.jingxuan.JingxuanAdapter
import com.midero.novel.page.main.shucheng.newimpl.nansheng.NanshengAdapter
import com.midero.novel.page.main.shucheng.newimpl.nvsheng.NvshengAdapter
import com.midero.novel.page.vip.VipActivity
import com.midero.novel.utils.CountdownUtil
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.XList
import com.umeng.analytics.MobclickAgent
import kotlinx.android.extensions.LayoutContainer
import java.lang.ref.SoftReference

/**
 * Constructing an instance has a side effect: the init block further down replaces rv's layout
 * manager with this adapter's grid. The adapter does not attach itself to rv; the caller still
 * sets rv.adapter. Subclasses override the open create* factories to supply their own holders, and
 * several holders check the concrete subclass type to pick analytics labels or backgrounds.
 */
open class ScBaseRvAdapter(var context: Context, var rv: RecyclerView) : RecyclerView.Adapter<ScBaseRvAdapter.BaseVH>() {

    /**
     * Grid width used by setupLayoutManager. Book cells take 1 or 2 of these columns, and every
     * other row takes all 4.
     */
    protected val SPAN_COUNT: Int = 4
    /**
     * Source of every row. Position, raw type and item all come from this one list, so they stay
     * in step only if it is changed before notifying the adapter.
     */
    protected val mData = XList()
    /**
     * Common holder type. The !! means a null view fails at construction. The empty onClick lets
     * subclasses register `this` as a listener and override only when they need behaviour.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), View.OnClickListener,LayoutContainer {

        override fun onClick(v: View?) {

        }
        // Receives the untyped entry from mData. Each subclass either checks the type and returns
        // on a mismatch, or casts and throws on a mismatch.
        abstract fun bindData(data:Any?)
    }

    override fun onBindViewHolder(holder: BaseVH, i: Int) {
        // The entry goes over as-is, so the holder created for this position's masked type must
        // accept whatever mData stores there.
        holder.bindData(mData.getItem(i))
    }


    override fun getItemViewType(position: Int): Int {
        // The raw type may carry extra low bits. Only the top byte, with the sign bit cleared,
        // reaches RecyclerView.
        val rawType = mData.getItemType(position)
        // Worked example: a raw type of 0x33000005 becomes 0x33000000 (TYPE_SHORT_BOOK). Because
        // every TYPE_ constant has zero low 24 bits, matching against them works after masking.
        return rawType and 0x7f000000
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // The TYPE_ values are instance vals rather than constants, so these branches are tested
        // in order as equality checks. Any unmatched type falls through to a plain footer.
        when (viewType) {
            TYPE_HEADER -> {
               return  createHeaderVH(parent)
            }
            TYPE_TITLE_REFRESH -> {
                return createRefreshTitleVH(parent)

            }
            TYPE_TITLE_MORE -> {
                return createReadMoreTitleVH(parent)

            }
            TYPE_TITLE_FREE_LIMIT -> {
                return createFreeLimitTitleVH(parent)
            }

            TYPE_TITLE_NONE -> {
                return createTitleVH(parent)

            }
            TYPE_SHORT_BOOK -> {
                return createBookVH(parent)
            }
            TYPE_DETAIL_BOOK -> {
                return createBookInfoVH(parent)
            }
            TYPE_SMALL_BOOK -> {
                return createSmallBookVH(parent)
            }
            TYPE_TEXT_BOOK -> {
                return createTextBookVH(parent)
            }
            TYPE_RECOMMEND_LIST -> {
                return createRecommendBooksVH(parent)
            }
            TYPE_FREE_LIMIT_LIST -> {
                return createFreeLimitBooksVH(parent)
            }
            TYPE_NONE_FOOTER -> {
                return createFooterVH(parent)
            }
            TYPE_SELETEBT_FOOTER -> {
                return createSeleteBtVH(parent)
            }
            else -> {
                return createFooterVH(parent)
            }
        }
    }

    /**
     * Holder for the top banner. It wires the click and view-creation callbacks once per holder,
     * and bindData only supplies the slide list.
     */
    inner class HeaderVH(override val containerView: View?) : BaseVH(containerView) {
        init {
            itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.setItemEventListener(object : BannerView.OnBannerItemClickListener<SlideInfo> {
                override fun onItemClick(itemData: SlideInfo, index: Int) {
                    // The analytics label depends on which subclass this adapter is. Other
                    // subclasses log nothing but still route the click.
                    if (this@ScBaseRvAdapter is NvshengAdapter) {
                        MobclickAgent.onEvent(context, "37", "女$index")
                    } else if (this@ScBaseRvAdapter is NanshengAdapter) {
                        MobclickAgent.onEvent(context, "37", "男$index")
                    } else if (this@ScBaseRvAdapter is JingxuanAdapter) {
                        MobclickAgent.onEvent(context, "37", "精选$index")
                    }
                    // Opens the slide's url through UrlRouter. This needs the adapter context to
                    // be an Activity, otherwise the cast throws.
                    UrlRouter.handle(context as Activity, itemData.url)
                }
            })

            itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.setItemViewCreator(object : BannerView.BannerViewCreator<SlideInfo> {
                // Builds one full-size page for the banner pager. A null slide still gets an empty
                // view, just without an image load.
                override fun createView(data: SlideInfo?): SimpleDraweeView {
                    val sdv = SimpleDraweeView(context)
                    sdv.scaleType = ImageView.ScaleType.FIT_XY
                    val params = ViewPager.LayoutParams()
                    params.width = ViewPager.LayoutParams.MATCH_PARENT
                    params.height = ViewPager.LayoutParams.MATCH_PARENT
                    sdv.layoutParams = params
                    if (data !=null) {
                        ImageLoaderHelper.load(sdv, data.image)
                    }
                    return sdv
                }
            })


        }


        override fun bindData(data: Any?) {
            // Anything other than a list is ignored, leaving the banner as it was.
            if (data !is List<*>) {
                return
            }
            // Banner data is only filled once, while the banner is still empty
            itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.let { bannerView->
                if (bannerView.data?.isEmpty()==true) {
                    itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.setData(data as List<SlideInfo>)
                }
            }
        }
    }

    /**
     * Title row with a countdown. bindData receives a remaining time in seconds, and updateTime
     * redraws the day, hour, minute and second fields once per second until the end time.
     */
    open inner class FreeLimitTitleVH(override val containerView: View?) : BaseVH(containerView) {
        /**
         * Absolute end time in epoch seconds, computed on each bind.
         */
        var endTime: Long = 0
        /**
         * The four field views are held through SoftReferences. If one is cleared, get() returns
         * null and that field is simply not written.
         */
        var sDayTv: SoftReference<TextView> = SoftReference(itemView.findViewById<TextView>(R.id.mLimitDayTv))
        var sHourTv: SoftReference<TextView> = SoftReference(itemView.findViewById<TextView>(R.id.mLimitHourTv))
        var sMinTv: SoftReference<TextView> = SoftReference(itemView.findViewById<TextView>(R.id.mLimitMinTv))
        var sSecTv: SoftReference<TextView> = SoftReference(itemView.findViewById<TextView>(R.id.mLimitSecondTv))


        override fun bindData(data: Any?) {
            if (data !is Number) return
            // Converts the relative value into an absolute deadline. For example, binding 90 at
            // epoch second 1000 sets endTime to 1090, so later ticks count down from the real
            // clock rather than from the bound value.
            endTime = System.currentTimeMillis() / 1000 + data.toLong()
            updateTime()
        }

        private fun updateTime() {
            val now = System.currentTimeMillis() / 1000
            var times: IntArray? = null
            // While time remains, the remaining seconds are split into parts and another tick is
            // posted one second later on the row's view. Once now reaches endTime, times stays
            // null and no further tick is scheduled.
            if (now < endTime) {
                times = CountdownUtil.splitSeconds(endTime - now)
                containerView?.postDelayed({
                    updateTime()
                }, 1000)
            }

            // Index 0 to 3 of the split result go to day, hour, minute and second in that order.
            // Any index the array lacks, or every field when times is null, shows 00. Any
            // exception while writing is swallowed.
            try {
                sDayTv.get()?.text = if ((times?.size?:0) > 0) String.format("%02d", times?.get(0)) else "00"
                sHourTv.get()?.text = if ((times?.size?:0) > 1) String.format("%02d", times?.get(1)) else "00"
                sMinTv.get()?.text = if ((times?.size?:0) > 2) String.format("%02d", times?.get(2)) else "00"
                sSecTv.get()?.text = if ((times?.size?:0) > 3) String.format("%02d", times?.get(3)) else "00"
            } catch (e: Exception) {
            }

        }
    }
    /**
     * Title row whose action is a refresh icon and label. Clicking the stub view only spins the
     * icon; it triggers no data change here.
     */
    open inner class RefreshTitleVH(override val containerView: View?) : BaseVH(containerView) {

        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)

        }

        override fun bindData(data: Any?) {
            // The entry must be a String title, otherwise this cast throws.
            val title = data as String
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(title)
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(R.drawable.sc_refresh)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = "换一换"
            // The leader colour is set again on every bind, in addition to init, so each rebind
            // reapplies colorPrimary.
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
        }

        override fun onClick(v: View?) {
            // One full turn of the icon over 800 ms, started fresh on each click.
            val animator = ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.mTopOpIv), "rotation", 0f, 360f)
            animator.duration = 800
            animator.start()
        }
    }
    /**
     * Title row with a more icon and label. The click listener is registered, but onClick is the
     * empty base version, so tapping does nothing in this class unless a subclass overrides it.
     */
    open inner class ReadMoreTitleVH(override val containerView: View?) : BaseVH(containerView) {

        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }


        override fun bindData(data: Any?) {
            // The entry must be a String title, otherwise this cast throws.
            val title = data as String
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(title)
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(R.drawable.ic_more)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = "查看更多"
        }
    }

    /**
     * 没有操作按钮的Title
     */
    open inner class TitleVH(override val containerView: View?) : BaseVH(containerView) {

        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            val title = data as String
            // All three title holders inflate the same item_sc_title_new layout; this one differs
            // only in what it writes into the icon and label.
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(title)
            // Blanks the action icon and label, so the shared layout shows a bare title.
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(android.R.color.transparent)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = ""
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
        }

    }

    /**
     * Grid cell for TYPE_SHORT_BOOK, which takes one of the four columns. Tapping opens the book's
     * detail page.
     */
    inner class BookVH(itemView: View) : BaseVH(itemView), View.OnClickListener {
        private val iconIv: SimpleDraweeView = itemView.findViewById(R.id.iv_short_icon)
        private val bookNameTv: TextView = itemView.findViewById(R.id.tv_short_book_name)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_short_author)
        internal var mItemData: Books.Book? = null

        init {

            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            // A null entry keeps whatever the previous bind showed. A non-null entry that is not a
            // Books.Book throws at the cast below.
            if (data == null) {
                return
            }
            mItemData = data as Books.Book
            ImageLoaderHelper.load(iconIv, mItemData?.cover)
            bookNameTv.text = mItemData?.book_name
            authorTv.text = mItemData?.author
        }

        override fun onClick(v: View?) {
            if (mItemData == null) {
                return
            }
            // Falls back to id 0 when book_id is null.
            BookDetailActivity.start(context as Activity, mItemData?.book_id ?: 0)
        }
    }

    /**
     * Full-width row with cover, title, author, intro, category, status and size.
     */
    inner class BookInfoVH(itemView: View) : BaseVH(itemView) {
        private val iconIv: SimpleDraweeView = itemView.findViewById(R.id.iv_book_icon)
        private val titleTv: TextView = itemView.findViewById(R.id.tv_book_title)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_book_author)
        private val introTv: TextView = itemView.findViewById(R.id.tv_book_intro)

        private val cateTv: TextView = itemView.findViewById(R.id.tv_book_cate_name)
        private val statusTv: TextView = itemView.findViewById(R.id.tv_book_status)
        private val sizeTv: TextView = itemView.findViewById(R.id.tv_book_size)

        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data == null) {
                return
            }

            itemData = data as Books.Book
            // The !! cannot fail here because itemData was just assigned from a non-null value.
            ImageLoaderHelper.load(iconIv, itemData!!.cover)
            titleTv.text = itemData?.book_name
            authorTv.text = itemData?.author
            introTv.text = itemData?.intro
            // The size value is shown as text with a suffix appended.
            sizeTv.text = itemData?.size.toString() + "万"
            cateTv.text = itemData?.cate_name
            if (TextUtils.isEmpty(itemData?.cate_name)) {
                // INVISIBLE rather than GONE, so the category slot keeps its space and the
                // neighbouring views do not shift.
                cateTv.visibility = View.INVISIBLE
            } else {
                cateTv.visibility = View.VISIBLE
            }
            // Status 0 picks one label, and every other value, including null, picks the other.
            if (itemData?.status == 0) {
                statusTv.text = "连载"
            } else {
                statusTv.text = "完结"
            }

        }

        override fun onClick(v: View?) {
            if (itemData == null) {
                return
            }
            BookDetailActivity.start(context as Activity, itemData?.book_id ?: 0)
        }
    }

    /**
     * Half-width grid cell (2 of 4 columns) showing name, author and cover.
     */
    inner class SmallBookVH(itemView: View) : BaseVH(itemView) {
        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            // Entries that are not a Books.Book are skipped. The views and click target then keep
            // the previous book's values.
            if (data !is Books.Book) {
                return
            }
            itemData = data
            itemView.findViewById<TextView>(R.id.mSmallBookNameTv).text = data.book_name
            // The author is followed by a fixed suffix; a null author becomes the text "null"
            // through the string template.
            itemView.findViewById<TextView>(R.id.mSmallBookAuthorTv).text = "${data.author}/著"
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mSmallBookIv), data.cover)

        }

        override fun onClick(v: View?) {
            if (itemData == null) {
                return
            }
            BookDetailActivity.start(context as Activity, itemData?.book_id ?: 0)
        }
    }

    /**
     * Text-only full-width row with name, intro, category and status. It uses the same status rule
     * as BookInfoVH: 0 picks one label, and anything else the other.
     */
    inner class TextBookVH(itemView: View) : BaseVH(itemView) {
        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data !is Books.Book) {
                return
            }
            itemData = data
            itemView.findViewById<TextView>(R.id.mTextBookNameTv).text = data.book_name
            itemView.findViewById<TextView>(R.id.mTextBookIntroTv).text = data.intro
            itemView.findViewById<TextView>(R.id.mTextBookCateTv).text = data.cate_name
            itemView.findViewById<TextView>(R.id.mBookStatusTv).text = if (itemData?.status == 0) "连载" else "完结"

        }

        override fun onClick(v: View?) {
            if (itemData == null) {
                return
            }
            BookDetailActivity.start(context as Activity, itemData?.book_id ?: 0)
        }
    }

    /**
     * Row that hosts a horizontal nested RecyclerView of recommended books, backed by an adapter
     * owned by this holder.
     */
    inner class RecommendBooksVH(itemView: View) : BaseVH(itemView) {
        private var itemData: List<Books.Book>? = null
        private val adapter = RecommendBooksAdapter()

        init {
            // The layout manager and adapter are set once in init. Rebinding only swaps the nested
            // adapter's data.
            itemView.findViewById<BookListRv>(R.id.mBookListRv).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<BookListRv>(R.id.mBookListRv).adapter = adapter
        }

        /**
         * Inner to the holder, so it can reach both the holder and the outer ScBaseRvAdapter,
         * including its context and concrete subclass type.
         */
        inner class RecommendBooksAdapter : RecyclerView.Adapter<RecommendBooksVH.RecommendBooksAdapter.BookListVH>() {
            private val books = mutableListOf<Books.Book>()

            /**
             * Copies the given list into its own books list and redraws everything. A null list
             * empties the row.
             */
            fun setData(list: List<Books.Book>?) {
                this.books.clear()
                if (list != null) {
                    this.books.addAll(list)
                }
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListVH {
                return BookListVH(LayoutInflater.from(context).inflate(R.layout.item_sc_book_list_item, parent, false))
            }

            override fun getItemCount(): Int {
                return books.size
            }

            override fun onBindViewHolder(holder: BookListVH, i: Int) {
                holder.bindData(books[i])
            }

            /**
             * One card in the horizontal list. It opens the book's detail page on click.
             */
            inner class BookListVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), View.OnClickListener, LayoutContainer {
                var itemData: Books.Book? = null

                init {
                    containerView?.setOnClickListener(this)
                }

                fun bindData(data: Books.Book?) {
                    itemData = data
                    ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mListBookCoverIv), itemData?.cover)
                    itemView.findViewById<TextView>(R.id.mListBookNameTv).text = itemData?.book_name
                    itemView.findViewById<TextView>(R.id.mListBookIntroTv).text = itemData?.intro
                    itemView.findViewById<TextView>(R.id.mListBookAuthorTv).text = itemData?.author
                    //热度
                    itemView.findViewById<TextView>(R.id.mHotRatioTv).text = "${90 - adapterPosition * 4 - (Math.random() * 4.toDouble()).toInt()}°"
                    // The card background depends on whether the outer adapter is an
                    // NvshengAdapter; every other subclass gets the other background.
                    if (this@ScBaseRvAdapter is NvshengAdapter) {
                        itemView.findViewById<ImageView>(R.id.mRecommendBgIv).setImageResource(R.drawable.nv_recommend_bg)
                    } else {
                        itemView.findViewById<ImageView>(R.id.mRecommendBgIv).setImageResource(R.drawable.nan_recommend_bg)
                    }
                }

                override fun onClick(v: View?) {
                    if (itemData == null) {
                        return
                    }
                    BookDetailActivity.start(context as Activity, itemData?.book_id ?: 0)
                }
            }
        }

        override fun bindData(data: Any?) {
            if (data !is List<*>) {
                return
            }
            // The cast is unchecked: a list of other element types passes here, and each element
            // is only checked or used when a card binds it.
            itemData = data as List<Books.Book>
            adapter.setData(itemData)
        }

    }

    /**
     * Row hosting a horizontal list of price-bearing books. It has the same structure as
     * RecommendBooksVH but uses a different card layout.
     */
    inner class FreeLimitBooksVH(itemView: View) : BaseVH(itemView) {
        private var itemData: List<Books.Book>? = null
        private val adapter = FreeLimitBooksAdapter()

        init {
            itemView.findViewById<BookListRv>(R.id.mBookListRv).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<BookListRv>(R.id.mBookListRv).adapter = adapter
        }

        inner class FreeLimitBooksAdapter : RecyclerView.Adapter<FreeLimitBooksVH.FreeLimitBooksAdapter.BookListVH>() {
            private val books = mutableListOf<Books.Book>()

            fun setData(list: List<Books.Book>?) {
                this.books.clear()
                if (list != null) {
                    this.books.addAll(list)
                }
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListVH {
                return BookListVH(LayoutInflater.from(context).inflate(R.layout.item_book_free_limit, parent, false))
            }

            override fun getItemCount(): Int {
                return books.size
            }

            override fun onBindViewHolder(holder: BookListVH, i: Int) {
                holder.bindData(books[i])
            }


            /**
             * Card that shows cover, name and a struck-through price.
             */
            inner class BookListVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), View.OnClickListener, LayoutContainer {
                var itemData: Books.BookWithPrice? = null

                init {
                    containerView?.setOnClickListener(this)
                    // Replaces the paint flags with exactly these two, drawing the price crossed
                    // out and anti-aliased.
                    itemView.findViewById<TextView>(R.id.mFreeLimitPriceTv).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                }

                fun bindData(data: Books.Book?) {
                    // Only Books.BookWithPrice entries are drawn. A plain Book leaves the card
                    // showing its previous contents.
                    if (data !is Books.BookWithPrice) {
                        return
                    }
                    itemData = data
                    ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mFreeLimitCoverIv), itemData?.cover)
                    itemView.findViewById<TextView>(R.id.mFreeLimitNameTv).text = itemData?.book_name
                    itemView.findViewById<TextView>(R.id.mFreeLimitPriceTv).text = itemData?.book_price
                }

                override fun onClick(v: View?) {
                    if (itemData == null) {
                        return
                    }
                    BookDetailActivity.start(context as Activity, itemData?.book_id ?: 0)
                }
            }
        }

        override fun bindData(data: Any?) {
            if (data !is List<*>) {
                return
            }
            itemData = data as List<Books.Book>
            adapter.setData(itemData)
        }
    }

    /**
     * Footer row. It serves TYPE_NONE_FOOTER, TYPE_SELETEBT_FOOTER is handled elsewhere, and any
     * unrecognised type also falls back to this holder.
     */
    inner class FooterVH(itemView: View) : BaseVH(itemView) {
        var mFootTv: TextView
        var mFootIv: ImageView
        var mFootTopContainer: View

        init {
            mFootTv = itemView.findViewById(R.id.tv_foot)
            mFootIv = itemView.findViewById(R.id.iv_foot)
            mFootTopContainer = itemView.findViewById(R.id.mFootTopContainer)
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            // The masked type is compared here. Holders are pooled per view type, so a holder that
            // hid its top container never gets rebound under a type that needs it shown.
            if (itemViewType == TYPE_NONE_FOOTER) {
                mFootTopContainer.visibility = View.GONE
            }
            mFootIv.setImageResource(R.drawable.sc_refresh)
        }

        override fun onClick(v: View?) {
            if (itemViewType == TYPE_NONE_FOOTER) {
                return
            }
        }
    }

    /**
     * Row of four shortcut buttons, each opening a different activity.
     */
    inner class SeleteBtVH(itemView: View) : BaseVH(itemView) {
        init {
            itemView.findViewById<LinearLayout>(R.id.mFenleiLl).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.mVipLl).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.mFinshLl).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.mFreeLl).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The clicked view is compared by reference with each button, which is looked up again
            // on every click.
            if (v == itemView.findViewById<LinearLayout>(R.id.mFenleiLl)) {
                FenleiActivity.start(context as Activity)
            } else if (v == itemView.findViewById<LinearLayout>(R.id.mVipLl)) {
                // Three of the four buttons log an analytics event before opening their activity;
                // the first does not.
                MobclickAgent.onEvent(context, "9", "书城")
                VipActivity.invoke(context as Activity)
            } else if (v == itemView.findViewById<LinearLayout>(R.id.mFinshLl)) {
                MobclickAgent.onEvent(context, "34", "完本")
                FinshBookActivity.invoke(context as Activity)
            } else if (v == itemView.findViewById<LinearLayout>(R.id.mFreeLl)) {
                MobclickAgent.onEvent(context, "32", "免费")
                FreeBookActivity.invoke(context as Activity)
            }
        }

        /**
         * The buttons are static, so there is nothing to bind.
         */
        override fun bindData(data: Any?) {
        }
    }

    /**
     * Row types are encoded in the top byte, with the low 24 bits zero so they survive
     * getItemViewType's mask. Header and titles sit in the lowest values, book rows in a middle
     * band and footers in the highest.
     */
    val TYPE_HEADER = 0x00000000
    val TYPE_TITLE_REFRESH = 0x01000000
    val TYPE_TITLE_MORE = 0x02000000
    val TYPE_TITLE_FREE_LIMIT = 0x03000000
    val TYPE_TITLE_NONE = 0x04000000

    val TYPE_DETAIL_BOOK = 0x32000000
    val TYPE_SHORT_BOOK = 0x33000000
    val TYPE_SMALL_BOOK = 0x34000000
    val TYPE_TEXT_BOOK = 0x35000000
    val TYPE_RECOMMEND_LIST = 0x36000000
    val TYPE_FREE_LIMIT_LIST = 0x37000000

    val TYPE_NONE_FOOTER = 0x64000000
    val TYPE_SELETEBT_FOOTER = 0x65000000

    /**
     * This init block runs after SPAN_COUNT and the TYPE_ vals, because Kotlin initializes in
     * textual order. Moving it above them would build the grid with 0 columns.
     */
    init {
        setupLayoutManager()
    }

    /**
     * 根据不同的布局类型创建不同的ViewHolder.
     */

    open fun createHeaderVH(parent: ViewGroup): HeaderVH {
        // Factories like this are what onCreateViewHolder dispatches to. A subclass overriding one
        // must return the same holder class or a subclass of it.
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_sc_header, parent, false)
        return HeaderVH(itemView)
    }

    open fun createRefreshTitleVH(parent: ViewGroup): RefreshTitleVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
        return RefreshTitleVH(itemView)
    }


    open fun createFreeLimitTitleVH(parent: ViewGroup): FreeLimitTitleVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_title_free_limit, parent, false)
        return FreeLimitTitleVH(itemView)
    }

    /**
     * 创建首页Title的VH.
     */
    open fun createTitleVH(parent: ViewGroup): TitleVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
        return TitleVH(itemView)
    }

    open fun createReadMoreTitleVH(parent: ViewGroup): ReadMoreTitleVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
        return ReadMoreTitleVH(itemView)
    }

    open fun createBookVH(parent: ViewGroup): BookVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_short, parent, false)
        return BookVH(itemView)
    }

    open fun createBookInfoVH(parent: ViewGroup): BookInfoVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_book_info, parent, false)
        return BookInfoVH(itemView)
    }

    open fun createSmallBookVH(parent: ViewGroup): SmallBookVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_book_small, parent, false)
        return SmallBookVH(itemView)
    }

    open fun createTextBookVH(parent: ViewGroup): TextBookVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_short_2, parent, false)
        return TextBookVH(itemView)
    }

    open fun createRecommendBooksVH(parent: ViewGroup): RecommendBooksVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_book_list, parent, false)
        return RecommendBooksVH(itemView)
    }

    open fun createFreeLimitBooksVH(parent: ViewGroup): FreeLimitBooksVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_sc_free_limit_book_list, parent, false)
        return FreeLimitBooksVH(itemView)
    }

    open fun createFooterVH(parent: ViewGroup): FooterVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_sc_footer, parent, false)
        return FooterVH(itemView)
    }

    open fun createSeleteBtVH(parent: ViewGroup): SeleteBtVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_sc_selete, parent, false)
        return SeleteBtVH(itemView)
    }

    private fun setupLayoutManager() {
        // Built here, in the constructor, and assigned straight to rv.
        val gridLayoutManager = GridLayoutManager(context, SPAN_COUNT)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Each lookup reads the masked type, so span sizes always follow the current
                // contents of mData.
                val type = getItemViewType(position)
                if (type == TYPE_SHORT_BOOK) {
                    // Four short book cells fit in one row, two small book cells fit in one row,
                    // and every other type spans the full width.
                    return 1
                } else if (type == TYPE_SMALL_BOOK) {
                    return 2
                }
                return SPAN_COUNT
            }
        })

        rv.layoutManager = gridLayoutManager
    }

    /**
     * Rotates the list left in place by loopSize steps. For example, [A, B, C, D] with loopSize 1
     * becomes [B, C, D, A].
     */
    fun loopList(list: MutableList<Books.Book>?, loopSize: Int) {
        // A null or empty list returns at once, so removeAt(0) never runs on an empty list.
        if (list == null || list.size == 0) {
            return
        }
        // A loopSize of 0 or less leaves the list unchanged. A loopSize larger than the list wraps
        // around, so 5 on four items equals 1.
        for (i in 0 until loopSize) {
            list.add(list.removeAt(0))
        }
    }


}

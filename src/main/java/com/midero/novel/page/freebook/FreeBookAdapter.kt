/*
 * Drives one RecyclerView for a free-books page. The page has a banner, a countdown for the
 * limited-free section, and then boy, girl, free-pick and new-book sections, each made of a title
 * row, book rows and a footer row. setData turns one BookFreeResp into (view type, payload)
 * entries in mData, and getItemViewType and onBindViewHolder read those entries back by position.
 * onCreateViewHolder maps each type to an inner view holder whose bindData checks or casts the
 * payload. The constructor gives rv a 12-column grid whose span lookup sets how many books of each
 * type fit in a row. Book rows open BookDetailActivity, and the new-books footer opens
 * AllFreeBookActivity.
 */
package com.midero.novel.page.freebook

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.GetbookFreeResp
import com.midero.novel.bean.SlideInfo
import com.midero.novel.commonViews.BannerView
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.main.shucheng.newimpl.BookListRv
import com.midero.novel.utils.CountdownUtil
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.XList
import com.umeng.analytics.MobclickAgent
import kotlinx.android.extensions.LayoutContainer
import java.lang.ref.SoftReference

/**
 * The constructor replaces rv's layout manager, so any layout manager set on rv later drops the
 * span lookup below.
 */
class FreeBookAdapter(val context: Activity, var rv: RecyclerView) : RecyclerView.Adapter<FreeBookAdapter.BaseVH>() {

    /**
     * Common base for every row: bindData receives whatever payload mData holds at the row's
     * position, so each subclass checks or casts it itself. onClick does nothing unless
     * overridden, and subclasses that want taps register themselves as the listener in their init
     * blocks.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), LayoutContainer, View.OnClickListener {
        abstract fun bindData(any: Any?)
        override fun onClick(v: View?) {
        }
    }

    val TYPE_HEADER = 0

    private var mResp: GetbookFreeResp.BookFreeResp? = null

    private var clickListner: FreeBookAdapter.OnClickItemListner? = null

    /**
     * Callback for the no-data row; NoDataVH passes 1 when its button is tapped.
     */
    internal interface OnClickItemListner {
        fun onClickItemListner(type_id: Int)
    }

    internal fun setOnClickItemListner(clickListner: OnClickItemListner) {
        this.clickListner = clickListner
    }


    /**
     * Column count of the grid; each book span size divides it evenly, so every row of books fills
     * the width exactly.
     */
    val SPAN_COUNT = 12

    private fun setLayoutManager() {
        val layoutManager = GridLayoutManager(context, SPAN_COUNT)
        // The lookup reads the type constants and mData only when the layout asks for span sizes,
        // which happens after construction. During the init block the constants declared below it
        // are still 0 and mData is not yet created, so getSpanSize must not be reached from the
        // constructor.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // 12 columns: boy/girl books 3 per row, recommended books 4 per row, small books 2 per row
            override fun getSpanSize(position: Int): Int {
                // Any type not matched here takes all 12 columns. That covers titles, footers, the
                // banner, the limited-free strip, new books and the no-data row.
                var type = getItemViewType(position)
                if (type == TYPE_BOYCHOICE_BOOK || type == TYPE_GIRLCHOICE_BOOK) {
                    return 4
                }
                if (type == TYPE_FREECHOICE_BOOK) {
                    return 3
                }
                if (type == TYPE_FREECHOICE_S_BOOK) {
                    return 6
                }
                return SPAN_COUNT
            }
        }
        rv.layoutManager = layoutManager
    }

    init {
        setLayoutManager()
    }

    val TYPE_LIMIT_FREE_TITLE = 1

    val TYPE_LIMIT_FREE_BOOK = 2

    val TYPE_LIMIT_FREE_FOOTER = 101

    //男生推荐
    val TYPE_BOYCHOICE_TITLE = 3
    val TYPE_BOYCHOICE_BOOK = 4
    val TYPE_BOYCHOICE_FOOTER = 102

    //女生推荐
    val TYPE_GIRLCHOICE_TITLE = 5
    val TYPE_GIRLCHOICE_BOOK = 6
    val TYPE_GIRLCHOICE_FOOTER = 103

    //免费精品
    val TYPE_FREECHOICE_TITLE = 7
    val TYPE_FREECHOICE_BOOK = 8
    val TYPE_FREECHOICE_S_BOOK = 9
    val TYPE_FREECHOICE_FOOTER = 104

    //新书免费
    val TYPE_NEW_TITLE = 10
    val TYPE_NEW_BOOK = 11
    val TYPE_NEW_FOOTER = 105


    /**
     * Row added by setNoData; setData removes it before adding the real sections.
     */
    val TYPE_NODATA = 200


    /**
     * Types come straight from the entries setData put into mData, so getSpanSize,
     * onCreateViewHolder and DataFreeVH all see the same type for a position.
     */
    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    val mData = XList()

    /**
     * Builds the whole list from one response. Even with a null resp, every section still gets its
     * title and footer entries, and the countdown gets 0 seconds.
     */
    fun setData(resp: GetbookFreeResp.BookFreeResp?) {
        this.mResp = resp

        // Drops any no-data row left by setNoData before the sections are added.
        mData.remove(TYPE_NODATA)
        mData.add(TYPE_HEADER, resp?.slide)

        // The payload is the number of seconds left in the limited-free period, or 0 when absent;
        // FreeLimitTitleVH turns it into an end time.
        mData.add(TYPE_LIMIT_FREE_TITLE, resp?.free?.sec ?: 0)
        // The whole limited-free list is one row. FreeLimitBooksVH shows it in its own horizontal list.
        mData.add(TYPE_LIMIT_FREE_BOOK, resp?.free?.bookList)
        mData.add(TYPE_LIMIT_FREE_FOOTER, "")

        mData.add(TYPE_BOYCHOICE_TITLE, "男生推荐")
        val boy = resp?.boy
        if (boy != null) {
            // Keeps at most the first three boy books, and skips the rows entirely when the list
            // is null; DataFreeVH styles each one by the index mData.getSectionIndex returns for
            // it.
            if (boy.size > 3) {
                mData.addAll(TYPE_BOYCHOICE_BOOK, boy.subList(0, 3))
            } else {
                mData.addAll(TYPE_BOYCHOICE_BOOK, boy)
            }
        }
        mData.add(TYPE_BOYCHOICE_FOOTER, "")

        mData.add(TYPE_GIRLCHOICE_TITLE, "女生推荐")
        val girl = resp?.girl
        if (girl != null) {
            if (girl.size > 3) {
                mData.addAll(TYPE_GIRLCHOICE_BOOK, girl.subList(0, 3))
            } else {
                mData.addAll(TYPE_GIRLCHOICE_BOOK, girl)
            }
        }
        mData.add(TYPE_GIRLCHOICE_FOOTER, "")

        mData.add(TYPE_FREECHOICE_TITLE, "免费精品")
        // Trace with 10 recommended books: books 0 to 3 become TYPE_FREECHOICE_BOOK (span 3, one
        // row of four), endIndex is 8, and books 4 to 7 become TYPE_FREECHOICE_S_BOOK (span 6, two
        // rows of two), so books 8 and 9 are not shown. With exactly 4 books, all four go through
        // the else branch and no small rows are added.
        if ((resp?.recommend?.size ?: 0) > 4) {
            mData.addAll(TYPE_FREECHOICE_BOOK, resp?.recommend?.subList(0, 4))
        } else {
            mData.addAll(TYPE_FREECHOICE_BOOK, resp?.recommend)
        }

        // Caps the small rows at list index 8. With 6 books endIndex is 6, so subList(4, 6) adds
        // one row of two small books.
        val endIndex = if ((resp?.recommend?.size ?: 0) > 8) {
            8
        } else {
            resp?.recommend?.size ?: 0
        }
        if ((resp?.recommend?.size ?: 0) > 4) {
            mData.addAll(TYPE_FREECHOICE_S_BOOK, resp?.recommend?.subList(4, endIndex))
        }
        mData.add(TYPE_FREECHOICE_FOOTER, "")

        mData.add(TYPE_NEW_TITLE, "新书免费")
        // take(4) keeps at most four new books; on a null list the safe call passes null to
        // addAll.
        mData.addAll(TYPE_NEW_BOOK, resp?.new?.take(4))
        // The payload "1" makes this footer show the link to all free books and makes its tap open
        // AllFreeBookActivity. The other footers get "" and show only the divider line.
        mData.add(TYPE_NEW_FOOTER, "1")

        notifyDataSetChanged()
    }

    /**
     * Adds the TYPE_NODATA entry with payload 1, which NoDataVH does not read.
     */
    fun setNoData(resp: Int) {
        mData.add(TYPE_NODATA, 1)

        notifyDataSetChanged()
    }


    /**
     * Types not matched below, such as the 101 to 105 footer types, fall through to FooterVH.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FreeBookAdapter.BaseVH {
        if (viewType == TYPE_FREECHOICE_BOOK) {
            return BookVH(LayoutInflater.from(context).inflate(R.layout.item_short, parent, false))
        }
        if (viewType == TYPE_BOYCHOICE_BOOK || viewType == TYPE_GIRLCHOICE_BOOK) {
            return DataFreeVH(LayoutInflater.from(context).inflate(R.layout.item_short_free, parent, false))
        }
        if (viewType == TYPE_HEADER) {
            return HeaderVH(LayoutInflater.from(context).inflate(R.layout.view_free_header, parent, false))
        }
        if (viewType == TYPE_BOYCHOICE_TITLE || viewType == TYPE_GIRLCHOICE_TITLE || viewType == TYPE_FREECHOICE_TITLE || viewType == TYPE_NEW_TITLE) {
            return TitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false))
        }
        if (viewType == TYPE_LIMIT_FREE_TITLE) {
            return FreeLimitTitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_free_limit, parent, false))
        }
        if (viewType == TYPE_LIMIT_FREE_BOOK) {
            return FreeLimitBooksVH(LayoutInflater.from(context).inflate(R.layout.item_sc_free_limit_book_list, parent, false))
        }
        if (viewType == TYPE_NEW_BOOK) {
            return BookInfoVH(LayoutInflater.from(context).inflate(R.layout.item_book_info, parent, false))
        }
        if (viewType == TYPE_FREECHOICE_S_BOOK) {
            return SmallBookVH(LayoutInflater.from(context).inflate(R.layout.item_book_small, parent, false))
        }

        if (viewType == TYPE_NODATA) {
            return NoDataVH(LayoutInflater.from(context).inflate(R.layout.view_no_net, parent, false))
        }

        return FooterVH(LayoutInflater.from(context).inflate(R.layout.vip_rc_footer, parent, false))
    }

    /**
     * The payload is passed unchanged; each holder decides whether it is the kind it can show.
     */
    override fun onBindViewHolder(holder: FreeBookAdapter.BaseVH, position: Int) {
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    /**
     * Half-width row for recommended books at list indices 4 to 7. A payload that is not a
     * Books.Book is ignored, so the holder keeps what it showed before.
     */
    inner class SmallBookVH(itemView: View) : BaseVH(itemView) {
        private var itemData: Books.Book? = null
        override fun bindData(any: Any?) {
            if (any !is Books.Book) return
            itemData = any
            itemView.findViewById<TextView>(R.id.mSmallBookNameTv).text = itemData?.book_name
            itemView.findViewById<TextView>(R.id.mSmallBookAuthorTv).text = "${itemData?.author}/著"
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mSmallBookIv), itemData?.cover)
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (itemData == null) return
            BookDetailActivity.start(context, itemData?.book_id ?: 0)
        }
    }

    /**
     * A single full-width row that holds every limited-free book in a horizontal inner list. Its
     * payload is the whole book list, which it hands to the inner adapter.
     */
    inner class FreeLimitBooksVH(itemView: View) : BaseVH(itemView) {
        private var itemData: List<Books.Book>? = null
        private val mAdapter = FreeLimitBooksAdapter()
        override fun bindData(any: Any?) {
            if (any !is List<*>) return
            // The cast does not check element types; it only confirms that the payload is some
            // List.
            itemData = any as List<Books.Book>
            mAdapter.setData(itemData)
        }

        inner class FreeLimitBooksAdapter : RecyclerView.Adapter<FreeLimitBooksAdapter.BookListVH>() {
            private val mData = arrayListOf<Books.Book>()
            /**
             * Copies the elements into the inner adapter's own list, so later changes to the
             * caller's list do not reach the rows until setData is called again. A null list
             * leaves it empty.
             */
            fun setData(list: List<Books.Book>?) {
                mData.clear()
                if (list != null) {
                    mData.addAll(list)
                }
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListVH {
                return BookListVH(LayoutInflater.from(context).inflate(R.layout.item_book_free_limit, parent, false))
            }

            override fun onBindViewHolder(holder: BookListVH, position: Int) {
                holder.bindData(mData[position])
            }

            override fun getItemCount(): Int {
                return mData.size
            }

            inner class BookListVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), LayoutContainer, View.OnClickListener {
                var itemData: Books.BookWithPrice? = null
                /**
                 * Only BookWithPrice items are drawn, because the price field lives there. Other
                 * books leave the recycled row unchanged, and a tap then opens the book that was
                 * last bound, if any.
                 */
                fun bindData(book: Books.Book?) {
                    if (book !is Books.BookWithPrice) return
                    itemData = book
                    ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mFreeLimitCoverIv), itemData?.cover)
                    itemView.findViewById<TextView>(R.id.mFreeLimitNameTv).text = itemData!!.book_name
                    itemView.findViewById<TextView>(R.id.mFreeLimitPriceTv).text = itemData!!.book_price
                }

                override fun onClick(v: View?) {
                    val d = itemData ?: return
                    BookDetailActivity.start(context, d.book_id ?: 0)
                }

                init {
                    itemView.setOnClickListener(this)
                    val priceTv = itemView.findViewById<TextView>(R.id.mFreeLimitPriceTv)
                    // Sets the strikethrough once per view, so every price bound later shows
                    // crossed out. ANTI_ALIAS is included because assigning flags replaces all of
                    // the paint's existing flags.
                    priceTv.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                }
            }
        }

        init {
            // The inner list scrolls horizontally and gets its adapter once, when the holder is
            // created, so rebinding only swaps the data.
            itemView.findViewById<BookListRv>(R.id.mBookListRv).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<BookListRv>(R.id.mBookListRv).adapter = mAdapter
        }
    }

    /**
     * Countdown title for the limited-free section; the payload is the number of seconds left,
     * taken from resp.free.sec or 0.
     */
    inner class FreeLimitTitleVH(override val containerView: View?) : BaseVH(containerView) {
        var endTime = 0L
        /**
         * Because of the SoftReference wrappers, get() may return null, and the safe calls below
         * then skip that field.
         */
        var sDayTv = SoftReference<TextView>(itemView.findViewById<TextView>(R.id.mLimitDayTv))
        var sHourTv = SoftReference<TextView>(itemView.findViewById<TextView>(R.id.mLimitHourTv))
        var sMinTv = SoftReference<TextView>(itemView.findViewById<TextView>(R.id.mLimitMinTv))
        var sSecTv = SoftReference<TextView>(itemView.findViewById<TextView>(R.id.mLimitSecondTv))
        override fun bindData(any: Any?) {
            if (any !is Number) return
            // Converts the relative seconds into an absolute end time in epoch seconds, so each
            // tick can work out what remains from the clock. For example, 3600 bound at second
            // 1000 gives an endTime of 4600.
            endTime = System.currentTimeMillis() / 1000 + any.toLong()
            updateTime()
        }

        /**
         * Reposts itself on itemView every 1000 ms while time remains. Once now reaches endTime,
         * no new tick is posted and countdownList stays null, so all four fields show "00".
         */
        private fun updateTime() {
            val now = System.currentTimeMillis() / 1000
            var countdownList: IntArray? = null
            if (now < endTime) {
                countdownList = CountdownUtil.splitSeconds(endTime - now)
                itemView.postDelayed({
                    updateTime()
                }, 1000)
            }
            try {
                // Array indices 0 to 3 go to the day, hour, minute and second views, each padded
                // to two digits. Any index past the array's size shows "00".
                sDayTv.get()?.text = if ((countdownList?.size ?: 0) > 0) {
                    String.format("%02d", countdownList?.get(0))
                } else {
                    "00"
                }
                sHourTv.get()?.text = if ((countdownList?.size ?: 0) > 1) {
                    String.format("%02d", countdownList?.get(1))
                } else {
                    "00"
                }
                sMinTv.get()?.text = if ((countdownList?.size ?: 0) > 2) {
                    String.format("%02d", countdownList?.get(2))
                } else {
                    "00"
                }
                sSecTv.get()?.text = if ((countdownList?.size ?: 0) > 3) {
                    String.format("%02d", countdownList?.get(3))
                } else {
                    "00"
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Section heading; the payload must be a String, or the cast throws. The leading icon is
     * chosen by matching the exact titles setData passes, and any title other than the two matched
     * strings gets ic_man.
     */
    inner class TitleVH(override val containerView: View?) : BaseVH(containerView) {
        override fun bindData(o: Any?) {
            val title = o as String
            val titleView = itemView.findViewById<CateTitleView>(R.id.mScTitleView)
            titleView.setTitle(title)
            if (title == "女生推荐") {
                titleView.setLeaderResource(R.drawable.ic_women)
            } else if (title == "免费精品") {
                titleView.setLeaderResource(R.drawable.ic_chuban)
            } else {
                titleView.setLeaderResource(R.drawable.ic_man)
            }
            // Clears the right-hand image and text, so a recycled heading never shows leftover
            // content there.
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(android.R.color.transparent)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = ""
        }

        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderResource(R.drawable.ic_man)
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }

    }


    /**
     * Full-width row for new books; any non-null payload is cast to Books.Book.
     */
    inner class BookInfoVH(itemView: View) : BaseVH(itemView) {
        private var itemData: Books.Book? = null
        private val mIconIv: SimpleDraweeView
        private val mNameTv: TextView
        private val mAuthorTv: TextView
        private val mIntroTv: TextView
        private val mCateTv: TextView
        private val mStatusTv: TextView
        private val mSizeTv: TextView
        override fun bindData(o: Any?) {
            if (o == null) return
            itemData = o as Books.Book
            ImageLoaderHelper.load(mIconIv, itemData!!.cover)
            mNameTv.text = itemData!!.book_name
            mAuthorTv.text = itemData!!.author
            mIntroTv.text = itemData!!.intro
            mSizeTv.text = "${itemData!!.size}万"
            mCateTv.text = itemData!!.cate_name
            // INVISIBLE rather than GONE keeps the category view's space, so rows line up whether
            // or not a category exists.
            if (TextUtils.isEmpty(itemData!!.cate_name)) {
                mCateTv.visibility = View.INVISIBLE
            } else {
                mCateTv.visibility = View.VISIBLE
            }
            // Status 0 selects the first label; every other value, including unknown ones, selects
            // the second.
            if (itemData!!.status == 0) {
                mStatusTv.text = "连载"
            } else {
                mStatusTv.text = "完结"
            }
        }

        override fun onClick(v: View?) {
            if (itemData == null) return
            BookDetailActivity.start(context, itemData?.book_id ?: 0)
        }

        init {
            itemView.setOnClickListener(this)
            mIconIv = itemView.findViewById<SimpleDraweeView>(R.id.iv_book_icon)
            mNameTv = itemView.findViewById<TextView>(R.id.tv_book_title)
            mAuthorTv = itemView.findViewById<TextView>(R.id.tv_book_author)
            mIntroTv = itemView.findViewById<TextView>(R.id.tv_book_intro)
            mCateTv = itemView.findViewById<TextView>(R.id.tv_book_cate_name)
            mStatusTv = itemView.findViewById<TextView>(R.id.tv_book_status)
            mSizeTv = itemView.findViewById<TextView>(R.id.tv_book_size)
        }
    }


    /**
     * Quarter-width row for the first four recommended books; any non-null payload is cast to
     * Books.Book.
     */
    inner class BookVH(itemView: View) : BaseVH(itemView) {

        private val mIconIv: SimpleDraweeView
        private val mBookNameTv: TextView
        private val mAuthorTv: TextView
        internal var mItemData: Books.Book? = null
        override fun bindData(o: Any?) {
            if (o == null) return
            mItemData = o as Books.Book
            ImageLoaderHelper.load(mIconIv, mItemData!!.cover)
            mBookNameTv.text = mItemData!!.book_name
            mAuthorTv.text = mItemData!!.author
        }

        override fun onClick(v: View?) {
            val model = mItemData ?: return
            BookDetailActivity.start(context, model.book_id ?: 0)
        }

        init {
            itemView.setOnClickListener(this)
            mIconIv = itemView.findViewById<SimpleDraweeView>(R.id.iv_short_icon)
            mBookNameTv = itemView.findViewById<TextView>(R.id.tv_short_book_name)
            mAuthorTv = itemView.findViewById<TextView>(R.id.tv_short_author)
        }
    }


    /**
     * Third-width row for the boy and girl picks. It reads its own adapterPosition back from mData
     * to choose its decorations, so it relies on mData matching what the adapter last notified.
     */
    inner class DataFreeVH(itemView: View) : BaseVH(itemView) {
        override fun bindData(o: Any?) {
            if (o == null) return
            // Section indices 1, 0 and 2 each pick a bottom background, and the row's type picks
            // the boy or girl top background. Any other index sets neither, so a recycled holder
            // keeps the backgrounds from its previous bind.
            if (mData.getSectionIndex(adapterPosition) == 1) {
                itemView.findViewById<View>(R.id.viewBookBot).setBackgroundResource(R.drawable.book_botbg_1)
                if (mData.getItemType(adapterPosition) == TYPE_BOYCHOICE_BOOK) {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_boy_1)
                } else {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_girl_1)
                }
            } else if (mData.getSectionIndex(adapterPosition) == 0) {
                itemView.findViewById<View>(R.id.viewBookBot).setBackgroundResource(R.drawable.book_botbg_2)
                if (mData.getItemType(adapterPosition) == TYPE_BOYCHOICE_BOOK) {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_boy_2)
                } else {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_girl_2)
                }
            } else if (mData.getSectionIndex(adapterPosition) == 2) {
                itemView.findViewById<View>(R.id.viewBookBot).setBackgroundResource(R.drawable.book_botbg_3)
                if (mData.getItemType(adapterPosition) == TYPE_BOYCHOICE_BOOK) {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_boy_3)
                } else {
                    itemView.findViewById<View>(R.id.viewBookTop).setBackgroundResource(R.drawable.book_top_girl_3)
                }
            }



            mItemData = o as Books.Book
            ImageLoaderHelper.load(mIconIv, mItemData!!.cover)
            mBookNameTv.text = mItemData!!.book_name
            mAuthorTv.text = mItemData!!.author
        }

        private val mIconIv: SimpleDraweeView
        private val mBookNameTv: TextView
        private val mAuthorTv: TextView
        internal var mItemData: Books.Book? = null
        override fun onClick(v: View?) {
            val model = mItemData ?: return
            BookDetailActivity.start(context, model.book_id ?: 0)
        }

        init {
            itemView.setOnClickListener(this)
            mIconIv = itemView.findViewById<SimpleDraweeView>(R.id.iv_short_icon)
            mBookNameTv = itemView.findViewById<TextView>(R.id.tv_short_book_name)
            mAuthorTv = itemView.findViewById<TextView>(R.id.tv_short_author)
        }
    }


    /**
     * Footer row for every section; its look and its tap depend on the string payload.
     */
    inner class FooterVH(itemView: View) : BaseVH(itemView) {
        var mFootTv: TextView = itemView.findViewById(R.id.tv_foot_more)
        var mFootTopContainer: View = itemView.findViewById(R.id.mFootTopContainer)
        var viewLine: View = itemView.findViewById(R.id.viewLine)
        var type: String = ""
        override fun bindData(o: Any?) {
            // The cast throws if the payload is not a String.
            type = o as String
            if (o == "") {
                mFootTopContainer.visibility = View.GONE
                viewLine.visibility = View.VISIBLE
            } else if (o == "0") {
                mFootTopContainer.visibility = View.VISIBLE
                viewLine.visibility = View.VISIBLE
            } else if (o == "1") {
                // Only this branch changes the text and its color. A holder recycled from this
                // state into a "" footer keeps them, although its top container is then hidden.
                mFootTv.setTextColor(Color.parseColor("#5297f7"))
                mFootTv.text = "查看全部免费书籍"
                mFootTopContainer.visibility = View.VISIBLE
                viewLine.visibility = View.GONE
            }
        }

        /**
         * Only a footer bound with "1" reacts: it logs an event through MobclickAgent and opens
         * AllFreeBookActivity.
         */
        override fun onClick(v: View?) {
            if (type == "1") {
                MobclickAgent.onEvent(context, "33", "全部免费")
                AllFreeBookActivity.invoke(context)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }


    /**
     * Banner row; its payload is resp.slide.
     */
    inner class HeaderVH(override val containerView: View?) : BaseVH(containerView) {
        override fun bindData(any: Any?) {
            if (any !is List<*>) return
            val bannerView = itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner) ?: return
            // Slides are set only while the banner holds an empty list, so later setData calls do
            // not replace the slides already shown. If the banner's data is null, the comparison
            // is false and nothing is set.
            if (bannerView.data?.isEmpty() == true) {
                bannerView.data = any as List<SlideInfo>?
            }
        }

        init {
            // A slide whose url starts with "http", in any letter case, opens through an
            // ACTION_VIEW intent. Any other url is parsed as a numeric book id for
            // BookDetailActivity. A null item or a non-numeric url throws, the exception is
            // caught, and the tap does nothing.
            itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.setItemEventListener(object : BannerView.OnBannerItemClickListener<SlideInfo> {
                override fun onItemClick(item: SlideInfo?, position: Int) {
                    try {
                        if (item!!.url.toLowerCase().startsWith("http")) {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse(item.url)
                            context.startActivity(intent)
                        } else {
                            BookDetailActivity.start(context, item.url.toInt())
                        }
                    } catch (e: Exception) {

                    }

                }

            })
            // Each slide becomes a SimpleDraweeView that fills the pager page and is stretched to
            // it with FIT_XY.
            itemView.findViewById<BannerView<SlideInfo>>(R.id.view_banner)?.setItemViewCreator(object : BannerView.BannerViewCreator<SlideInfo> {
                override fun createView(path: SlideInfo): SimpleDraweeView {
                    val imageView = SimpleDraweeView(context)
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    val params = ViewPager.LayoutParams()
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    imageView.layoutParams = params
                    if (path != null) {
                        ImageLoaderHelper.load(imageView, path.image)
                    }
                    return imageView
                }
            })
        }
    }

    /**
     * No-data row; binding does nothing, and its button passes 1 to the listener set through
     * setOnClickItemListner, if one is set.
     */
    inner class NoDataVH(override val containerView: View?) : BaseVH(containerView) {
        override fun bindData(o: Any?) {

        }

        init {
            itemView.findViewById<TextView>(R.id.tvbutton).setOnClickListener(View.OnClickListener {
                if (clickListner != null) {
                    clickListner?.onClickItemListner(1)
                }
            })
        }
    }

}

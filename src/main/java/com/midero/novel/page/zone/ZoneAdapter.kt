/*
 * Fills a RecyclerView with a zone page: a banner header, then three titled sections, where the
 * first and third list detailed book rows, the second is a three-column grid of short book cells,
 * and the first two end with a footer. Each entry sits in an XList under a key made of a section
 * base (10000, 20000, 30000) plus a view type. getItemViewType strips the base, so every section
 * shares the same holder classes, and the grid span lookup reads that stripped type. The
 * constructor lays out the sections, installs the layout manager on the given RecyclerView and
 * inflates the header, so setData and addNew only fill the data keys.
 */
package com.midero.novel.page.zone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books.Book
import com.midero.novel.bean.SlideInfo
import com.midero.novel.bean.ZoneResp.Zone
import com.midero.novel.commonViews.BannerView
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.XList
import com.midero.novel.utils.ImageLoaderHelper

class ZoneAdapter(val mContext: Context, val mRv: RecyclerView, val isBoy: Boolean) : RecyclerView.Adapter<ZoneAdapter.BaseVH>() {

    /**
     * View types that onCreateViewHolder and the span lookup understand; the section keys below
     * add a base to them so sections stay apart inside the XList.
     */
    private val TYPE_HEADER = 0
    private val TYPE_TITLE = 1
    private val TYPE_SHORT_BOOK = 2
    private val TYPE_DETAIL_BOOK = 3
    private val TYPE_FOOTER = 4

    /**
     * Each key is base plus view type, so it can be split back with integer division by 10000,
     * e.g. 10003 gives base 10000 and type 3 (TYPE_DETAIL_BOOK).
     */
    val BASE_HOT = 10000
    val TYPE_TITLE_HOT = BASE_HOT + TYPE_TITLE
    val TYPE_DATA_HOT = BASE_HOT + TYPE_DETAIL_BOOK
    val TYPE_FOOTER_HOT = BASE_HOT + TYPE_FOOTER

    val BASE_EVERY_DAY = 20000
    val TYPE_TITLE_EVERY_DAY = BASE_EVERY_DAY + TYPE_TITLE
    val TYPE_DATA_EVERY_DAY = BASE_EVERY_DAY + TYPE_SHORT_BOOK
    val TYPE_FOOTER_EVERY_DAY = BASE_EVERY_DAY + TYPE_FOOTER

    val BASE_NEW = 30000
    val TYPE_TITLE_NEW = BASE_NEW + TYPE_TITLE
    val TYPE_DATA_NEW = BASE_NEW + TYPE_DETAIL_BOOK

    private var headerView: View? = null

    /**
     * Declared before the init block, because Kotlin runs initializers in order and init writes to
     * this list at once.
     */
    private val dataList = XList()

    init {
        // header
        dataList.add(TYPE_HEADER, Any())

        dataList.add(TYPE_TITLE_HOT, "精品热推")
        // Each data key gets a null list here, and setData later passes every one of these same
        // keys its real list.
        dataList.putAll(TYPE_DATA_HOT, null)
        dataList.add(TYPE_FOOTER_HOT, Any())

        dataList.add(TYPE_TITLE_EVERY_DAY, "最佳人气")
        dataList.putAll(TYPE_DATA_EVERY_DAY, null)
        dataList.add(TYPE_FOOTER_EVERY_DAY, Any())

        dataList.add(TYPE_TITLE_NEW, "潜力新书")
        dataList.putAll(TYPE_DATA_NEW, null)

        // The span lookup set here calls getItemViewType, which needs dataList already filled as
        // above.
        setupLayoutManager()
        // The header view must exist before the first TYPE_HEADER holder is made, because HeaderVH
        // wraps this single shared view instead of inflating one.
        initHeader()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        if (viewType == TYPE_HEADER)
            return HeaderVH(headerView)
        if (viewType == TYPE_TITLE)
            return TitleVH(LayoutInflater.from(mContext).inflate(R.layout.item_sc_title1, parent, false))
        if (viewType == TYPE_SHORT_BOOK)
            return BookVH(LayoutInflater.from(mContext).inflate(R.layout.item_short, parent, false))
        if (viewType == TYPE_DETAIL_BOOK)
            return BookInfoVH(LayoutInflater.from(mContext).inflate(R.layout.item_book_info, parent, false))
        // Footer
        return FooterVH(LayoutInflater.from(mContext).inflate(R.layout.view_sc_footer, parent, false))
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // The holder class matches the data because both come from the same position; a Book must
        // be stored under each book key, since the book holders cast to it.
        holder.bindData(dataList.getItem(position))
    }

    override fun getItemCount() = dataList.size()
    override fun getItemViewType(position: Int): Int {
        val type = dataList.getItemType(position)
        // Removes the section base. For 30003, 0.0001 * 30003 = 3.0003 truncates to 3, and 30003 -
        // 3 * 10000 = 3, a detailed book row. The header key 0 stays 0.
        return (type - ((0.0001 * type).toInt()) * 10000)
    }

    fun setData(zone: Zone?) {
        // A null zone passes null for all three keys, the same as the constructor does.
        dataList.putAll(TYPE_DATA_HOT, zone?.d2)
        dataList.putAll(TYPE_DATA_EVERY_DAY, zone?.d3)
        dataList.putAll(TYPE_DATA_NEW, zone?.d4)
        // Resets every position, because the new lists can change the size of each section and
        // shift the later rows.
        notifyDataSetChanged()
    }

    fun addNew(list: List<Book>?) {
        // Uses addAll under the new-book key, unlike setData which uses putAll, so the list goes
        // only to the last section.
        dataList.addAll(TYPE_DATA_NEW, list)
        notifyDataSetChanged()
    }

    /**
     * Returns null if the header layout has no bannerView; the header itself is always inflated by
     * the constructor.
     */
    fun getBannerView(): BannerView<SlideInfo>? = headerView?.findViewById(R.id.bannerView)

    abstract class BaseVH(containerView: View?) : RecyclerView.ViewHolder(containerView), View.OnClickListener {
        abstract fun bindData(data: Any?)
    }

    class HeaderVH(v: View?) : BaseVH(v) {
        override fun bindData(data: Any?) {
        }

        override fun onClick(v: View?) {
        }

    }

    inner class TitleVH(v: View?) : BaseVH(v) {
        var mCateTitle = v?.findViewById<CateTitleView>(R.id.tv_sc_title)
        override fun bindData(data: Any?) {
            if (data is String)
                mCateTitle?.setTitle(data)
        }

        init {
            if (isBoy)
                // The accent color is picked once per holder, since isBoy is fixed for the
                // adapter.
                mCateTitle?.setLeaderColor(ResourcesCompat.getColor(mContext.resources, R.color.colorPrimary, mContext.theme))
            else
                mCateTitle?.setLeaderColor(ResourcesCompat.getColor(mContext.resources, R.color.selected_red, mContext.theme))
        }

        override fun onClick(v: View?) {
        }

    }

    inner class FooterVH(v: View?) : BaseVH(v) {
        var mFootTopContainer = v?.findViewById<View>(R.id.mFootTopContainer)

        init {
            v?.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            // Hides the top area again on every bind, so a recycled footer never shows it.
            mFootTopContainer?.visibility = View.GONE
        }

        override fun onClick(v: View?) {
        }
    }

    inner class BookVH(v: View?) : BaseVH(v) {
        // view ids of the short book item layout
        private val iconIv = v?.findViewById<SimpleDraweeView>(R.id.iv_short_icon)
        private val bookNameTv = v?.findViewById<TextView>(R.id.tv_short_book_name)
        private val authorTv = v?.findViewById<TextView>(R.id.tv_short_author)
        internal var mItemData: Book? = null

        init {
            v?.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data == null) return
            // Any non-null data here must be a Book, or this cast throws.
            mItemData = data as Book
            ImageLoaderHelper.load(iconIv, mItemData?.cover)
            bookNameTv?.text = mItemData?.book_name
            authorTv?.text = mItemData?.author
        }

        override fun onClick(v: View) {
            if (mItemData == null) return
            // Falls back to book id 1 when the book has no id; the cast below requires the adapter
            // to be built with an Activity context.
            val bookId = mItemData?.book_id ?: 1
            BookDetailActivity.start(mContext as Activity, bookId)
        }

    }

    inner class BookInfoVH(v: View?) : BaseVH(v) {
        private val iconIv = v?.findViewById<SimpleDraweeView>(R.id.iv_book_icon)
        private val bookNameTv = v?.findViewById<TextView>(R.id.tv_book_title)
        private val authorTv = v?.findViewById<TextView>(R.id.tv_book_author)
        private val introTv = v?.findViewById<TextView>(R.id.tv_book_intro)
        private val cateTv = v?.findViewById<TextView>(R.id.tv_book_cate_name)
        private val statusTv = v?.findViewById<TextView>(R.id.tv_book_status)
        private val sizeTv = v?.findViewById<TextView>(R.id.tv_book_size)
        private var itemData: Book? = null

        init {
            v?.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data == null) return
            itemData = data as Book
            ImageLoaderHelper.load(iconIv, itemData?.cover)
            bookNameTv?.text = itemData?.book_name
            authorTv?.text = itemData?.author
            introTv?.text = itemData?.intro
            // Shows the size followed by the unit character; a null size prints as "null" followed
            // by the unit.
            sizeTv?.text = "${itemData?.size.toString()}万"
            cateTv?.text = itemData?.cate_name
            if (TextUtils.isEmpty(itemData?.cate_name))
                // INVISIBLE rather than GONE keeps the category's space, so the row layout does
                // not shift when a book has no category.
                cateTv?.visibility = View.INVISIBLE
            else
                cateTv?.visibility = View.VISIBLE
            // Only a status of exactly 0 gets the first label; any other value, including a null
            // status, gets the second.
            if (itemData?.status?.compareTo(0) == 0)
                statusTv?.text = "连载"
            else
                statusTv?.text = "完结"
        }

        override fun onClick(v: View) {
            if (itemData == null) return
            BookDetailActivity.start(mContext as Activity, itemData?.book_id ?: 1)
        }
    }

    private fun setupLayoutManager() {
        // Three spans per row. Short book cells take one span each, so three fit in a row, and
        // every other type fills the whole row.
        val manager = GridLayoutManager(mContext, 3)
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {
                return if (getItemViewType(position) == TYPE_SHORT_BOOK) 1 else 3
            }
        })
        mRv.layoutManager = manager
    }

    private fun initHeader() {
        headerView = LayoutInflater.from(mContext).inflate(R.layout.view_zone_header, mRv, false)
        headerView?.findViewById<BannerView<SlideInfo>>(R.id.bannerView)?.let { bv ->
            bv.setItemEventListener(BannerView.OnBannerItemClickListener<SlideInfo> { item, pos ->
                try {
                    // Case-insensitive prefix test, so a URL beginning with https also opens in a
                    // viewing app; any other url is read as a numeric book id.
                    if (item.url.toLowerCase().startsWith("http")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(item.url)
                        mContext.startActivity(intent)
                    } else
                        BookDetailActivity.start(mContext as Activity, item.url.toInt())
                } catch (e: Exception) {
                }
            })
            bv.setItemViewCreator(object : BannerView.BannerViewCreator<SlideInfo> {
                override fun createView(item: SlideInfo?): SimpleDraweeView {
                    val segmentView = SimpleDraweeView(mContext)
                    // FIT_XY stretches the image to the full page of the ViewPager set by the
                    // MATCH_PARENT params below.
                    segmentView.scaleType = ImageView.ScaleType.FIT_XY
                    val layoutParams = ViewPager.LayoutParams()
                    layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT
                    segmentView.layoutParams = layoutParams
                    // A null item yields an empty view with no image loaded.
                    item?.let { ImageLoaderHelper.load(segmentView, item.image) }
                    return segmentView
                }
            })
        }
    }

}

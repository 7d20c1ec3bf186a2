/*
 * Builds the member-centre screen as one grid list: setData flattens a GetVipResp.VipResp into
 * XList rows stored under view types (header, section titles, book cells, a horizontal free-limit
 * strip, footers). Each row's type picks both its span in a four-column GridLayoutManager and the
 * BaseVH subclass that binds it. The constructor installs that layout manager on the passed
 * RecyclerView. mResp is kept so the refresh title can rotate the youlike list and rebuild its
 * rows in place. setNoData and setVipChangeData patch rows, and a no-data retry is passed out
 * through OnClickItemListner.
 */
package com.midero.novel.page.vip

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Paint
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.Constant
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.GetVipResp
import com.midero.novel.bean.Vipinfo
import com.midero.novel.manager.UserManager
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.login.LoginActivity
import com.midero.novel.page.main.shucheng.newimpl.BookListRv
import com.midero.novel.page.vip.vipbookstore.VipBookStoreActivity
import com.midero.novel.page.website.WebsiteActivity
import com.midero.novel.utils.CountdownUtil
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.ToastUtils
import com.midero.novel.utils.XList
import java.lang.ref.SoftReference
import kotlinx.android.extensions.LayoutContainer

/**
     * 会员中心...
     */
class VipAdapter(val context: Activity,var rv: RecyclerView) : RecyclerView.Adapter<VipAdapter.BaseVH>() {
    /**
     * Column count of the grid: book cells take one column so four share a row, and every other
     * row takes all four.
     */
    val SPAN_COUNT = 4
    /**
     * Row store shared by every path: put/putAll write values under a view type, and
     * getItemType/getItem/size drive the RecyclerView callbacks.
     */
    val mData = XList()
    /** 会员返回信息头部   */
    val TYPE_HEADER = 0
    /** 你的口味 */
    val TYPE_TITLE_REFRESH = 1
    val TYPE_YOULLIKE_BOOK = 2
    /**
     * Footer types use 101-105; onCreateViewHolder sends every type it does not match explicitly
     * to FooterVH.
     */
    val TYPE_YOULLIKE_FOOTER = 101

    /** 限时限免*/
    val TYPE_TITLE_FREE_LIMIT = 3
    /** 数据限免*/
    val TYPE_DETAIL_FREE_BOOK = 4
    val TYPE_FREE_FOOTER = 102

    /** 本期热门*/
    val TYPE_HOT_TITLE_NONE = 5
    /** 本期热门数据 */
    val TYPE_HOT_BOOK = 6
    val TYPE_HOT_FOOTER = 103

    /** 女生精选 */
    val TYPE_WOMEN_TITLE_NONE = 7
    /** 女生精选数据 */
    val TYPE_WOMEN_BOOK = 8
    val TYPE_WOMEN_FOOTER = 104

    /** 男生精选 */
    val TYPE_MAN_TITLE_NONE = 9
    /** 男生精选数据 */
    val TYPE_MAN_BOOK = 10
    val TYPE_MAN_FOOTER = 105

    /**请求失败  刷新 */
    val TYPE_NODATA = 200
    /**
     * Last response given to setData; the refresh title reads and rotates its youlike list from
     * here.
     */
    private var mResp: GetVipResp.VipResp? = null

    init {
        // Runs in the constructor, so rv gets its grid layout manager as soon as the adapter is
        // created.
        setLayoutManager()
    }

    private fun setLayoutManager(){
        val layoutManager=GridLayoutManager(context,SPAN_COUNT)
        layoutManager.spanSizeLookup = object :GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                val type = getItemViewType(position)

                // Example: a TYPE_HOT_BOOK row returns 1 and a title or footer returns 4, so eight
                // hot books fill exactly two rows under a full-width title.
                return if(type == TYPE_YOULLIKE_BOOK || type == TYPE_HOT_BOOK || type == TYPE_WOMEN_BOOK || type == TYPE_MAN_BOOK){
                    1
                }else
                {
                    SPAN_COUNT
                }
            }

        }

        rv.layoutManager = layoutManager
    }

    /**
     * Delegates to XList, so the span lookup and onCreateViewHolder both see the type chosen by
     * setData.
     */
    override fun getItemViewType(position: Int): Int = mData.getItemType(position)

    /**
     * 设置数据
     */
    fun setData(resp: GetVipResp.VipResp?) {
        // Stored first because initYouLike reads mResp rather than taking resp as an argument.
        this.mResp = resp
        // Drops the error row that setNoData may have added before the sections are rewritten.
        mData.remove(TYPE_NODATA)
        mData.put(TYPE_HEADER,resp?.vipinfo)
        //你的口味
        initYouLike()

        //限时限免
        mData.put(TYPE_TITLE_FREE_LIMIT,resp?.free?.sec ?:0)
        // The title row above holds only the remaining seconds (0 when absent); the whole book
        // list goes into this one row, which FreeLimitBooksVH shows as a horizontal strip.
        mData.put(TYPE_DETAIL_FREE_BOOK,resp?.free?.bookList)
        // Footers get an empty string, which FooterVH reads as hide the top part and show the
        // divider line.
        mData.put(TYPE_FREE_FOOTER,"")

        //本期热门
        if(resp?.recommend != null)
        {
            mData.put(TYPE_HOT_TITLE_NONE,"本期热推")
            // At most eight hot books are shown: with 11 recommended items, subList(0,8) keeps the
            // first eight, two full grid rows.
            if(resp?.recommend!!.size > 8){
                mData.putAll(TYPE_HOT_BOOK,resp?.recommend!!.subList(0,8))
            }else{
                mData.putAll(TYPE_HOT_BOOK,resp?.recommend)
            }

            mData.put(TYPE_HOT_FOOTER,"")
        }

        //女生精选
        mData.put(TYPE_WOMEN_TITLE_NONE,"女生精选")
        // Unlike the hot section, the girl and boy lists are put with no size cap.
        mData.putAll(TYPE_WOMEN_BOOK,resp?.girl)
        mData.put(TYPE_WOMEN_FOOTER,"")

        //男生精选
        mData.put(TYPE_MAN_TITLE_NONE,"男生精选")
        mData.putAll(TYPE_MAN_BOOK,resp?.boy)
        mData.put(TYPE_MAN_FOOTER,"")

        // Full refresh, since the row count and types can change on every call.
        notifyDataSetChanged()

    }

    /** 网络出错，显示刷新界面 */
    fun setNoData(resp: Int) {
        // Adds the error row and redraws everything; rows already in mData stay there.
        mData.put(TYPE_NODATA, 1)
        notifyDataSetChanged()
    }

    fun setVipChangeData(resp: Vipinfo) {
        // Replaces only the header value and redraws position 0, so the change shows only if the
        // header sits at that position.
        mData.put(TYPE_HEADER, resp)
        notifyItemChanged(0)
    }

    private fun initYouLike(){
        mData.put(TYPE_TITLE_REFRESH,"属于你口味的会员书")
        // Called from setData and after every rotation, rewriting the title, up to eight books and
        // the footer each time; a null youlike counts as size 0 and takes the else branch.
        if((mResp?.youlike?.size ?: 0) > 8)
        {
            // subList is a view of the first eight items of the stored list itself.
            mData.putAll(TYPE_YOULLIKE_BOOK,mResp?.youlike?.subList(0,8))
        }else{
            mData.putAll(TYPE_YOULLIKE_BOOK,mResp?.youlike)
        }
        mData.put(TYPE_YOULLIKE_FOOTER,"")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // The four book types share one cell layout and BookVH.
        if(viewType == TYPE_YOULLIKE_BOOK || viewType == TYPE_HOT_BOOK || viewType == TYPE_WOMEN_BOOK || viewType == TYPE_MAN_BOOK){
            val view = LayoutInflater.from(context).inflate(R.layout.item_short, parent, false)
            return BookVH(view)
        }

        if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_viprc_header, parent, false)
            return HeaderVH(view)
        }

        if (viewType == TYPE_HOT_TITLE_NONE || viewType == TYPE_WOMEN_TITLE_NONE || viewType == TYPE_MAN_TITLE_NONE) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
            return TitleVH(view)
        }
        if(viewType == TYPE_TITLE_REFRESH ){
            // Same layout as the plain titles, but RefreshTitleVH adds the rotate-and-refresh
            // action.
            val view = LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
            return RefreshTitleVH(view)
        }
        if(viewType == TYPE_TITLE_FREE_LIMIT)
        {
            val view = LayoutInflater.from(context).inflate(R.layout.item_sc_title_free_limit, parent, false)
            return FreeLimitTitleVH(view)
        }

        if (viewType == TYPE_DETAIL_FREE_BOOK) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_sc_free_limit_book_list, parent, false)
            return FreeLimitBooksVH(view)
        }

        if (viewType == TYPE_NODATA) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_no_net, parent, false)
            return NoDataVH(view)
        }
        // Footer types 101-105, and any type not matched above, end up here.
        val view = LayoutInflater.from(context).inflate(R.layout.vip_rc_footer, parent, false)
        return FooterVH(view)
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // Each holder casts the row value itself, so the value stored for a type must match what
        // its holder expects.
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    // 把列表前 loopSize 项依次移到末尾
    fun loopList(loopList: MutableList<Books.Book>?, loopSize: Int) {
        if (loopList == null || loopList.size == 0) {
            return
        }
        // Each pass moves the current head to the tail: ten items a..j with loopSize 8 become i,
        // j, a..h, so the next first eight are i, j, a..f. A loopSize above the size simply wraps
        // more than once.
        for (i in 0 until loopSize) {
            loopList.add(loopList.removeAt(0))
        }
    }

    /**
     * Callback for actions the adapter leaves to its host; the no-data row reports 1 through it.
     */
    interface OnClickItemListner {
        fun onClickItemListner(type_id:Int)
    }

    inner class HeaderVH(view: View?) : BaseVH(view) {
        init {
            itemView.findViewById<TextView>(R.id.mOpenVipTv).setOnClickListener {
                // Logged-in users get the open-VIP dialog; others are sent to login first.
                if (UserManager.isLogin()) {
                    OpenVipDialog(context).show()
                } else {
                    LoginActivity.start(context)
                }
            }

            itemView.findViewById<LinearLayout>(R.id.mVipBookLl).setOnClickListener {
                VipBookStoreActivity.invoke(context, 1)
            }

            itemView.findViewById<LinearLayout>(R.id.mVipPrivilegeLl).setOnClickListener {
                WebsiteActivity.start(context, Constant.VIPPRIV,"会员特权")
            }

            itemView.findViewById<LinearLayout>(R.id.mVipHuiLl).setOnClickListener { }
        }

        override fun bindData(any: Any?) {
            val vipinfo = any as Vipinfo

            // Nothing is rebound when logged out, so the header keeps whatever it showed before.
            if (UserManager.isLogin()) {
                itemView.findViewById<SimpleDraweeView>(R.id.mUserIconIv).setImageURI(UserManager.getUserInfo().avatar)
                itemView.findViewById<TextView>(R.id.mNikeNameTv).text = UserManager.getUserInfo().nickname

                // vip_st 1 and 2 both show renew and the expiry text and differ only in which icon
                // gets its open image; any other value leaves the button and tip as they were.
                if(vipinfo.vip_st == 0)
                {
                    itemView.findViewById<TextView>(R.id.mOpenVipTv).text = "开通"
                }else if(vipinfo.vip_st == 1)
                {
                    itemView.findViewById<TextView>(R.id.mOpenVipTv).text = "续费"
                    itemView.findViewById<TextView>(R.id.mTipTv).text = "${vipinfo.expir_time}到期"
                    itemView.findViewById<ImageView>(R.id.iconVipIv).setImageResource(R.drawable.ic_vip_open)
                }else if( vipinfo.vip_st == 2){
                    itemView.findViewById<TextView>(R.id.mOpenVipTv).text = "续费"
                    itemView.findViewById<TextView>(R.id.mTipTv).text = "${vipinfo.expir_time}到期"
                    itemView.findViewById<ImageView>(R.id.iconSVipIv).setImageResource(R.drawable.ic_svip_open)
                }
            }
        }
    }

    inner class RefreshTitleVH(view: View?) : BaseVH(view) {
        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            // The stub forwards taps to this holder's onClick, which rotates the section.
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            // A null value leaves the previous title in place.
            if (any != null) {
                itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(any as String)
            }
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(R.drawable.sc_refresh)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = "换一换"

            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
        }

        override fun onClick(v: View?) {
            // Spins the refresh icon one full turn over 800 ms as feedback.
            ObjectAnimator.ofFloat(itemView.findViewById<ImageView>(R.id.mTopOpIv), "rotation", 0f, 360f).setDuration(800).start()

            // Rotates the stored youlike list by eight so the next eight items come to the front,
            // then rebuilds the section rows from it.
            loopList(mResp?.youlike, 8)
            initYouLike()
            // Only the eight positions after this title are redrawn, not the whole list.
            notifyItemRangeChanged(adapterPosition + 1, 8)
        }
    }

    inner class TitleVH(view: View?) : BaseVH(view) {
        init {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            // TitleVH keeps BaseVH's empty onClick, so taps on plain titles do nothing.
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(any as String)
            // Blanks the icon and action text so plain titles show no action.
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(android.R.color.transparent)
            itemView.findViewById<TextView>(R.id.mTopOpTv).text = ""
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
        }
    }

    inner class FreeLimitTitleVH(view: View?) : BaseVH(view) {
        /** 结束时间*/
        var endTime:Long = 0
        /**
         * Soft references to the four countdown fields; if one has been cleared, get() returns
         * null and that field is skipped.
         */
        var sDayTv = SoftReference<TextView>(itemView.findViewById(R.id.mLimitDayTv))
        var sHourTv = SoftReference<TextView>(itemView.findViewById(R.id.mLimitHourTv))
        var sMinTv = SoftReference<TextView>(itemView.findViewById(R.id.mLimitMinTv))
        var sSecTv = SoftReference<TextView>(itemView.findViewById(R.id.mLimitSecondTv))

        override fun bindData(any: Any?) {
            if(any !is Number) return
            // Turns remaining seconds into an absolute end time in epoch seconds, e.g. now 1000
            // plus 3725 gives 4725, so each tick recomputes from the clock instead of counting
            // down a stored value.
            this.endTime = System.currentTimeMillis() / 1000 + any.toLong()

            updateTime()
        }

        private fun formatPart(times: IntArray?, index: Int): String {
            // Two-digit field, e.g. 5 becomes 05; a null or too-short array gives 00.
            return if ((times?.size ?: 0) > index)
                String.format("%02d", times!![index]) else "00"
        }

        private fun updateTime() {
            val now = System.currentTimeMillis() / 1000
            var times: IntArray? = null
            // While time remains, the gap is split and the next tick is posted one second later;
            // once now reaches endTime, times stays null, every field shows 00 and no further tick
            // is posted.
            if (now < endTime) {
                times = CountdownUtil.splitSeconds(endTime - now)
                itemView.postDelayed({ updateTime() }, 1000)
            }

            // Any exception while setting the text is caught and dropped, so it does not escape
            // the posted callback.
            try {
                sDayTv.get()?.text = formatPart(times, 0)
                sHourTv.get()?.text = formatPart(times, 1)
                sMinTv.get()?.text = formatPart(times, 2)
                sSecTv.get()?.text = formatPart(times, 3)
            } catch (e: Exception) {
                //NOTHING
            }

        }

    }

    inner class FreeLimitBooksVH(view: View) : BaseVH(view) {
        private var itemData: List<Books.Book>? = null

        /**
         * One inner adapter per holder, created once and given a new list on each bind.
         */
        private val mAdapter = FreeLimitBooksAdapter()

        init {
            itemView.findViewById<BookListRv>( R.id.mBookListRv).apply {
                // Horizontal list of free-limit books inside a single full-width row.
                layoutManager = LinearLayoutManager(this@VipAdapter.context, RecyclerView.HORIZONTAL, false)
                adapter = mAdapter
            }
        }

        override fun bindData(any: Any?) {
            // Non-list values are ignored and the strip keeps its previous books.
            if (any !is List<*>)
                return
            this.itemData = any as List<Books.Book>
            mAdapter.setData(itemData)
        }

        inner class FreeLimitBooksAdapter : RecyclerView.Adapter<FreeLimitBooksAdapter.BookListVH>() {
            private val mData = ArrayList<Books.Book>()

            fun setData(list: List<Books.Book>?) {
                // The items are copied into this adapter's own list, so a null list simply empties
                // the strip.
                mData.clear()
                if (list != null) {
                    mData.addAll(list)
                }
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookListVH {
                return BookListVH(LayoutInflater.from(context).inflate(R.layout.item_book_free_limit, parent, false))
            }

            override fun getItemCount(): Int {
                return mData.size
            }

            override fun onBindViewHolder(holder: BookListVH, position: Int) {
                holder.bindData(mData[position])
            }

            inner class BookListVH(override val containerView: View?) :
                RecyclerView.ViewHolder(containerView!!), LayoutContainer, View.OnClickListener {
                var itemData: Books.BookWithPrice? = null

                init {
                    itemView.setOnClickListener(this)
                    // Strike-through shows the price as crossed out; the assignment replaces any
                    // other paint flags with just these two.
                    itemView.findViewById<TextView>(R.id.mFreeLimitPriceTv).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                }

                fun bindData(book: Books.Book?) {
                    // Books that are not BookWithPrice are skipped, leaving the previous contents
                    // and itemData in place.
                    if (book !is Books.BookWithPrice)
                        return
                    itemData = book
                    ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>( R.id.mFreeLimitCoverIv), book.cover)
                    itemView.findViewById<TextView>( R.id.mFreeLimitNameTv).text = book.book_name
                    itemView.findViewById<TextView>( R.id.mFreeLimitPriceTv).text = book.book_price
                }

                override fun onClick(v: View?) {
                    // Does nothing until a priced book has been bound.
                    if (itemData == null)
                        return
                    BookDetailActivity.start(context, itemData?.book_id ?: 0)
                }
            }
        }
    }

    inner class FooterVH(view: View) : BaseVH(view),View.OnClickListener {
        var mFootTv:TextView
        var mFootTopContainer:View
        var viewLine:View
        var type = ""

        init {
            mFootTv = view.findViewById(R.id.tv_foot_more)
            mFootTopContainer = view.findViewById(R.id.mFootTopContainer)
            viewLine = view.findViewById(R.id.viewLine)
            view.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            type = any as String
            // An empty string hides the top part and shows the divider, "0" shows both, and "1"
            // shows the top part without the divider; setData only ever puts the empty string.
            if(any == "")
            {
                mFootTopContainer.visibility = View.GONE
                viewLine.visibility = View.VISIBLE
            }else if(any  == "0"){
                mFootTopContainer.visibility = View.VISIBLE
                viewLine.visibility = View.VISIBLE
            }else if(any  == "1"){
                mFootTopContainer.visibility = View.VISIBLE
                viewLine.visibility = View.GONE
            }
        }

        override fun onClick(v: View?) {
           // Only "0" and "1" react to taps, so the footers that setData adds do nothing when
           // tapped.
           if(type == "0"){
               ToastUtils.show("女更多")
           }else if(type == "1"){
               ToastUtils.show("男更多")
           }

        }

    }

    inner class NoDataVH(view: View?) : BaseVH(view) {

        init {
            itemView.findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                // Reports 1 to whatever was registered through setOnClickItemListner; with none
                // set, the tap is ignored.
                clickListner?.onClickItemListner(1)
            }
        }

        override fun bindData(any: Any?) {
        }
    }
    inner class BookVH(view: View) : BaseVH(view) {
        internal var mItemData: Books.Book? = null
        private val mIconIv: SimpleDraweeView = view.findViewById(R.id.iv_short_icon)
        private val mBookNameTv: TextView = view.findViewById(R.id.tv_short_book_name)
        private val mAuthorTv: TextView = view.findViewById(R.id.tv_short_author)

        init {
            view.setOnClickListener(this)
        }
        override fun bindData(any: Any?) {
            // Null rows are skipped and the holder keeps its previous book.
            if(any == null) return

            mItemData = any as Books.Book?
            ImageLoaderHelper.load(mIconIv, mItemData?.cover)
            mBookNameTv.text = mItemData?.book_name
            mAuthorTv.text = mItemData?.author
        }

        override fun onClick(v: View?) {
            // Opens the detail page for the bound book; the ?: 0 fallback is used only when the id
            // chain yields null.
            if(mItemData == null) return
            BookDetailActivity.start(context,mItemData?.book_id ?: 0)
        }
    }

    /**
     * Base for every row holder: containerView!! throws on a null view, onClick is an empty
     * default that subclasses may override, and bindData receives the raw row value to cast.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer, View.OnClickListener {
        override fun onClick(v: View?) {
        }

        abstract fun bindData(any: Any?)
    }

    /**
     * Set by the host; only the no-data row reads it.
     */
    private var clickListner: OnClickItemListner? = null

    internal fun setOnClickItemListner(clickListner: OnClickItemListner) {
        this.clickListner = clickListner
    }


}

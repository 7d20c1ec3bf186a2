/*
 * Builds the finished-books home list as one RecyclerView feed. setData flattens a
 * GetbookFinishedResp.BookFinishedResp into mData as (view type, item) entries in a fixed order:
 * header slide, editor picks, boy picks, girl picks, then newest finished. getItemViewType reads
 * the type back from mData, onCreateViewHolder maps it to a BaseVH subclass, and onBindViewHolder
 * hands that holder the item at the same position. The constructor puts a 4-column
 * GridLayoutManager on rv, whose span lookup uses the same types so short book cells sit four to a
 * row while other rows fill the width. Book clicks open BookDetailActivity, and the no-data retry
 * button reports back through OnClickItemListner.
 */
package com.midero.novel.page.finshbook

import android.app.Activity
import android.support.v4.content.res.ResourcesCompat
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
import com.midero.novel.bean.Books
import com.midero.novel.bean.GetbookFinishedResp
import com.midero.novel.bean.SlideInfo
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.vip.vipbookstore.VipBookStoreActivity
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.ToastUtils
import com.midero.novel.utils.XList
import kotlinx.android.extensions.LayoutContainer

class FinshBookAdapter(val context: Activity, var rv: RecyclerView) : RecyclerView.Adapter<FinshBookAdapter.BaseVH>() {
    /**
     * Number of grid columns. getSpanSize returns this for full-width rows and 1 for short book
     * cells, so four short cells fill one row.
     */
    val SPAN_COUNT = 4
    /**
     * Flat backing list for the whole feed. Each entry pairs a view type with its item, and
     * getItemViewType and onBindViewHolder read both at the same position.
     */
    val mData = XList()
    /**
     * Section types come in three kinds: titles, book rows and footers. Footers use 101–104, which
     * onCreateViewHolder does not list, so its else branch sends them to FooterVH.
     */
    val TYPE_RECOMMEND_TITLE = 1
    val TYPE_RECOMMEND_BOOK = 2
    val TYPE_RECOMMEND_FOOTER = 101

    val TYPE_MANCHOICE_TITLE = 3
    val TYPE_BOYCHOICE_H_BOOK = 4
    val TYPE_BOYCHOICE_V_BOOK = 5
    val TYPE_BOYCHOICE_FOOTER = 102

    val TYPE_GIRLCHOICE_TITLE = 6
    val TYPE_GIRLCHOICE_H_BOOK = 7
    val TYPE_GIRLCHOICE_V_BOOK = 8
    val TYPE_GIRLCHOICE_FOOTER = 103

    val TYPE_NEW_TITLE = 9
    val TYPE_NEW_BOOK = 10
    val TYPE_NEW_FOOTER = 104

    /**
     * The placeholder type is added by setNoData and removed by setData. TYPE_HEADER is the banner
     * at the top.
     */
    val TYPE_NODATA = 200
    val TYPE_HEADER = 0

    private var resp: GetbookFinishedResp.BookFinishedResp? = null
    private var clickListener:OnClickItemListner?=null

    /**
     * This block runs after the properties above are initialised, so the span lookup can use mData
     * and the type constants.
     */
    init {
        setLayoutManager()
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {

        // The item can be null, as with a header that has no slide, so each holder's bindData
        // handles null itself.
        holder.bindData(mData.getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (viewType) {
            TYPE_RECOMMEND_BOOK -> BookInfoVH(LayoutInflater.from(context).inflate(R.layout.item_book_info, parent, false))

            // These short cells get one column each from the span lookup.
            TYPE_BOYCHOICE_H_BOOK,  //短
            TYPE_GIRLCHOICE_H_BOOK,
            TYPE_NEW_BOOK -> BookVH(LayoutInflater.from(context).inflate(R.layout.item_short, parent, false))

            TYPE_HEADER -> HeaderVH(LayoutInflater.from(context).inflate(R.layout.view_finshrc_header, parent, false))

            TYPE_RECOMMEND_TITLE,
            TYPE_MANCHOICE_TITLE,
            TYPE_GIRLCHOICE_TITLE,
            TYPE_NEW_TITLE -> {
                TitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false))
            }
            // These are the books at index 4 to 6 of the boy and girl sections, shown full width
            // as text rows.
            TYPE_BOYCHOICE_V_BOOK,  //长
            TYPE_GIRLCHOICE_V_BOOK -> TextBookVH(LayoutInflater.from(context).inflate(R.layout.item_short_2, parent, false))


            TYPE_NODATA -> NoDataVH(LayoutInflater.from(context).inflate(R.layout.view_no_net, parent, false))
            else -> FooterVH(LayoutInflater.from(context).inflate(R.layout.vip_rc_footer, parent, false))

        }
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    private fun setLayoutManager() {
        val gridLayoutManager = GridLayoutManager(context, SPAN_COUNT)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: 6 boy books give four TYPE_BOYCHOICE_H_BOOK cells of span 1, which make
                // one full row, then two TYPE_BOYCHOICE_V_BOOK rows of span 4.
                return when (getItemViewType(position)) {
                    TYPE_BOYCHOICE_H_BOOK,
                    TYPE_GIRLCHOICE_H_BOOK,
                    TYPE_NEW_BOOK -> 1
                    else -> SPAN_COUNT

                }
            }
        }
        rv.layoutManager = gridLayoutManager
    }


    override fun getItemViewType(position: Int): Int {

        return mData.getItemType(position)
    }


    /**
     * The no-network placeholder is added only when the list is empty, so a failed refresh after
     * data has loaded keeps the current content. msg is not read.
     */
    fun setNoData(msg: Int) {
        if (mData.size() == 0) {
            mData.add(TYPE_NODATA, 1)
            notifyDataSetChanged()
        }
    }


    fun setData(resp: GetbookFinishedResp.BookFinishedResp?) {
//推荐女生男生最新完结
        this.resp = resp
        // Any no-data placeholder is taken out before the sections are appended.
        mData.remove(TYPE_NODATA)
        // The header takes the first slide only; null when there is none.
        mData.add(TYPE_HEADER, resp?.slide?.firstOrNull())

        mData.add(TYPE_RECOMMEND_TITLE, "小编推荐")
        // Only the first three recommendations are kept. With two in the response, subList(0, 2)
        // keeps both.
        mData.addAll(TYPE_RECOMMEND_BOOK, resp?.recommend?.let { it.subList(0, minOf(3, it.size)) })
        mData.add(TYPE_RECOMMEND_FOOTER, "")


        val boy = resp?.boy
        if (boy != null) {
            mData.add(TYPE_MANCHOICE_TITLE, "男生精选")
            // Up to four boy books go to the grid row, books at index 4 to 6 become text rows, and
            // the rest are dropped. With 9 books, indices 0–3 go to the grid, 4–6 become text
            // rows, and 7–8 are unused.
            if (boy.size <= 4) {
                mData.addAll(TYPE_BOYCHOICE_H_BOOK, boy)
            } else {
                mData.addAll(TYPE_BOYCHOICE_H_BOOK, boy.subList(0, 4))
                if (boy.size <= 7) {
                    mData.addAll(TYPE_BOYCHOICE_V_BOOK, boy.subList(4, boy.size))
                } else {
                    mData.addAll(TYPE_BOYCHOICE_V_BOOK, boy.subList(4, 7))
                }
            }
            // The footer is added with an empty string, which FooterVH shows as a bare divider
            // line.
            mData.add(TYPE_BOYCHOICE_FOOTER, "")
        }

        val girl = resp?.girl
        if (girl != null) {
            mData.add(TYPE_GIRLCHOICE_TITLE, "女生精选")

            // This uses the same 4 + 3 split as the boy section.
            if (girl.size <= 4) {
                mData.addAll(TYPE_GIRLCHOICE_H_BOOK, girl)
            } else {
                mData.addAll(TYPE_GIRLCHOICE_H_BOOK, girl.subList(0, 4))
                if (girl.size <= 7) {
                    mData.addAll(TYPE_GIRLCHOICE_V_BOOK, girl.subList(4, girl.size))
                } else {
                    mData.addAll(TYPE_GIRLCHOICE_V_BOOK, girl.subList(4, 7))
                }
            }
            mData.add(TYPE_GIRLCHOICE_FOOTER, "")
        }

        val new = resp?.new
        if (new != null) {
            mData.add(TYPE_NEW_TITLE, "最新完结")

            // At most four newest books are kept, all as grid cells. This section has no text
            // rows.
            if (new.size > 4) {
                mData.addAll(TYPE_NEW_BOOK, new.subList(0, 4))
            } else {
                mData.addAll(TYPE_NEW_BOOK, new)
            }
        }
        notifyDataSetChanged()
    }


    /**
     * Common holder. Each subclass casts the untyped item to whatever setData stored for its view
     * type. onClick does nothing unless a subclass overrides it.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), View.OnClickListener, LayoutContainer {
        abstract fun bindData(data: Any?)


        override fun onClick(v: View?) {
        }
    }

    /**
     * 顶部
     * */
    inner class HeaderVH(view: View?) : BaseVH(view) {

        init {
            // The text link opens the VIP book store with -1 as its argument.
            itemView.findViewById<TextView>(R.id.mToFinshSv).setOnClickListener {
                VipBookStoreActivity.invoke(context,-1)
            }
            itemView.findViewById<SimpleDraweeView>(R.id.mRecommendSv).setOnClickListener {
                // A banner click parses the bound slide's url as a numeric book id. Nothing
                // happens before a bind, or when the slide or its url is null.
                slide?.let {
                    it.url?.let {
                        BookDetailActivity.start(context, it.toInt())
                    }
                }
            }
        }

        var slide: SlideInfo? = null
        override fun bindData(data: Any?) {
            // The header item is null when the response has no slide; the banner then shows no image.
            slide = data as SlideInfo?
            ImageLoaderHelper.load(itemView.findViewById(R.id.mRecommendSv), slide?.image)
        }

    }

    /**小编推荐*/
    inner class BookInfoVH(itemView: View) : BaseVH(itemView) {
        /**
         * The book is set on bind and read on click, so a reused holder opens the book it
         * currently shows.
         */
        private var book: Books.Book? = null

        private val icon = itemView.findViewById<SimpleDraweeView>(R.id.iv_book_icon)
        private val title = itemView.findViewById<TextView>(R.id.tv_book_title)
        private val author = itemView.findViewById<TextView>(R.id.tv_book_author)
        private val intro = itemView.findViewById<TextView>(R.id.tv_book_intro)
        private val cateName = itemView.findViewById<TextView>(R.id.tv_book_cate_name)
        private val status = itemView.findViewById<TextView>(R.id.tv_book_status)
        private val size = itemView.findViewById<TextView>(R.id.tv_book_size)


        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data == null)
                return
            this.book = data as Books.Book
            ImageLoaderHelper.load(icon, book!!.cover)

            title.text = book!!.book_name
            author.text = book!!.author
            intro.text = book!!.intro
            // The size gets a 万 suffix, so 35 becomes "35万".
            size.text = book!!.size.toString() + "万"
            cateName.text = book!!.cate_name
            // INVISIBLE rather than GONE keeps the category label's space when the label is empty.
            if (TextUtils.isEmpty(book!!.cate_name))
                cateName.visibility = View.INVISIBLE
            else
                cateName.visibility = View.VISIBLE

            // Status 0 shows 连载 (ongoing). Any other value shows 完结 (finished).
            status.text = if (book!!.status == 0) "连载" else "完结"


        }

        override fun onClick(view: View?) {
            if (book == null)
                return
            // A null book_id opens the detail page with id 0.
            BookDetailActivity.start(context, book!!.book_id ?: 0)
        }
    }

    /**男生精选、女生精选、最新完结*/
    inner class BookVH(itemView: View) : BaseVH(itemView) {
        /**
         * bindData returns early on null, so the last bound book stays here and is still what a
         * click opens.
         */
        internal var mItemData: Books.Book? = null

        private val icon = itemView.findViewById<SimpleDraweeView>(R.id.iv_short_icon)
        private val bookName = itemView.findViewById<TextView>(R.id.tv_short_book_name)
        private val author = itemView.findViewById<TextView>(R.id.tv_short_author)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data == null)
                return

            this.mItemData = data as Books.Book
            ImageLoaderHelper.load(icon, mItemData!!.cover)
            bookName.text = mItemData!!.book_name
            author.text = mItemData!!.author
        }

        override fun onClick(view: View?) {
            if (mItemData == null)
                return
            BookDetailActivity.start(context, mItemData!!.book_id ?: 0)
        }
    }

    /**
     * 男生精选、女生精选
     * */
    inner class TextBookVH(itemView: View) : BaseVH(itemView) {
        private var book: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            // The type check rejects null and smart-casts, so book is non-null in the lines below.
            if (data !is Books.Book)
                return
            this.book = data

            // Views are looked up on every bind here instead of being cached as in the other
            // holders.
            itemView.findViewById<TextView>(R.id.mTextBookNameTv).text = book!!.book_name
            itemView.findViewById<TextView>(R.id.mTextBookIntroTv).text = book!!.intro

            itemView.findViewById<TextView>(R.id.mTextBookCateTv).text = book!!.cate_name

            itemView.findViewById<TextView>(R.id.mBookStatusTv).text = if (book!!.status == 0) "连载" else "完结"
        }

        override fun onClick(view: View?) {
            if (book == null)
                return
            BookDetailActivity.start(context, book!!.book_id ?: 0)
        }
    }

    /**
     * The two init blocks run in order: the first registers the click listener and the second
     * finds the footer views.
     */
    inner class FooterVH(itemView: View) : BaseVH(itemView) {
        init {
            itemView.setOnClickListener(this)
        }
        var mFootTv:TextView
        var mFootTopContainer:View
        var viewLine:View

        init {
            mFootTv=itemView.findViewById<TextView>(R.id.tv_foot_more)
            mFootTopContainer=itemView.findViewById<View>(R.id.mFootTopContainer)
            viewLine=itemView.findViewById<View>(R.id.viewLine)
        }
        var type:String=""
        /**
         * The footer string sets the layout. "" hides the top container and shows the line, "0"
         * shows both, and "1" shows the container without the line. Any other string leaves
         * visibility as it was.
         */
        override fun bindData(data: Any?) {
            type=data as String
            if (data==""){
                mFootTopContainer.visibility=View.GONE
                viewLine.visibility=View.VISIBLE
            }
            else if (data=="0"){
                mFootTopContainer.visibility=View.VISIBLE
                viewLine.visibility=View.VISIBLE
            }
            else if (data=="1"){
                mFootTopContainer.visibility=View.VISIBLE
                viewLine.visibility=View.GONE
            }
        }

        /**
         * Only the "0" and "1" footers react to a click, each with its own toast. The empty footer
         * does nothing.
         */
        override fun onClick(v: View?) {
            if (type=="0")
                ToastUtils.show("女更多")
            else if (type=="1")
                ToastUtils.show("男更多")
        }
    }


    inner class TitleVH(view: View?) : BaseVH(view) {
        init {
            // The leader colour is set once here and again on each bind.
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
            itemView.findViewById<View>(R.id.mClickStubView).setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            val name = data as String
            itemView.findViewById<CateTitleView>(R.id.mScTitleView).setTitle(name)


            // The icon and text in the top-right slot are cleared so a reused title row shows
            // nothing there.
            itemView.findViewById<ImageView>(R.id.mTopOpIv).setImageResource(android.R.color.transparent)
            val mTopOpTv = itemView.findViewById<TextView>(R.id.mTopOpTv)
            mTopOpTv.text = ""


            itemView.findViewById<CateTitleView>(R.id.mScTitleView)
                    .setLeaderColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))

        }

    }

    inner class NoDataVH(view: View?) : BaseVH(view) {
        override fun bindData(data: Any?) {
        }
        init {
            // The retry button reports id 1 to the listener set by setOnClickItemListner. It does
            // nothing if no listener is set.
            itemView.findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                clickListener?.onClickItemListner(1)
            }
        }
    }

    /**
     * Rotates the list left loopSize times in place: [a, b, c] with loopSize 2 becomes [c, a, b].
     * A loopSize larger than the list keeps cycling, and null or empty lists are left unchanged.
     */
    fun loopList(list: MutableList<Books.Book>?, loopSize: Int) {
        if (list == null || list.size == 0)
            return
        for (i in 0 until loopSize) {
            val temp = list.removeAt(0)
            list.add(temp)
        }
    }

    internal fun setOnClickItemListner(clickListener: OnClickItemListner) {
        this.clickListener=clickListener
    }

    /**
     * Callback for the no-data view. onClickItemListner receives the id of the clicked action,
     * which is currently always 1.
     */
    interface OnClickItemListner {
        fun onClickItemListner(type_id: Int)
    }

}

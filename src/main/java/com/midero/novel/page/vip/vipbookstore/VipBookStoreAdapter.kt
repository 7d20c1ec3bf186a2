/*
 * Feeds a RecyclerView whose position 0 is a filter header and whose later positions are books or
 * a single no-data placeholder, so every adapter position is one more than its index in books. The
 * host passes categories to loadTypes and book pages to setBooks or appendBooks. The header holder
 * listens on EventBus, for one event after categories load and for another that attaches or
 * detaches an extra inflated view. Its clicks write the adapter's shared gender, category and
 * status fields, post a change through EventPoster and rewrite the summary shown in nameView.
 * release must be called when the screen goes away so the header is unregistered.
 */
package com.midero.novel.page.vip.vipbookstore

import android.app.Activity
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.BookSType
import com.midero.novel.bean.BookSTypeResp
import com.midero.novel.bean.Books
import com.midero.novel.bean.support.AddtypeEvent
import com.midero.novel.bean.support.ViewAddEvent
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.commonViews.NoDataView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.ImageLoaderHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * With mType -1 the status row is hidden and the status stays at finished; only with mType 1 does
 * the summary written to nameView include the status.
 */
class VipBookStoreAdapter(private val context: Activity, var nameView: TextView, var mType: Int) : RecyclerView.Adapter<VipBookStoreAdapter.BaseViewHolder>() {

    /**
     * View types are 1 for a book row and 2 for the placeholder; the header at position 0 uses the
     * literal 3.
     */
    private val TYPE_DATA = 1//数据
    private val TYPE_NO_DATA = 2//没有数据

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Holds Books.Book entries or one NoDataItem; index i here is adapter position i + 1.
     */
    private val books = ArrayList<Any>()

    inner class NoDataItem

    /**
     * Inflated together with the header holder and placed inside its fladd frame; onViewAdd later
     * removes and re-adds it.
     */
    var headerView : View ? = null
    private var headerHolder : HeaderViewHolder ? = null

    //选择的性别 全部
    var selectedGender:Int = 0
    //选择的分类 全部
    var selectedCategory:Int = -1
    //选择的状态 连载 完结
    // The finished-books store (mType -1) asks for finished books from its first page on.
    var statusFilter:Int = if (mType == -1) 1 else -1

    /**
     * Shown in the summary; selectAllTypes puts it back together with selectedCategory -1.
     */
    var selectedCategoryName = "全部"

    /**
     * allTypes holds the boy types followed by the girl types; the header shows one of the three
     * lists, chosen by selectedGender 0, 1 or 2.
     */
    private var allTypes: MutableList<BookSType> = mutableListOf()
    private var boyTypes: MutableList<BookSType> = mutableListOf()
    private var girlTypes: MutableList<BookSType> = mutableListOf()

    /**
     * Appends to the lists without clearing them; a null list, or a null half, adds nothing, but
     * the event is still posted.
     */
    fun loadTypes(list: BookSTypeResp.BookSTypeList?) {
        list?.let {
            it.boy?.let { it1 ->
                allTypes.addAll(it1)
            }
            it.girl?.let { it1 ->
                allTypes.addAll(it1)
            }

            it.girl?.let{
                girlTypes.addAll(it)
            }
            it.boy?.let{
                boyTypes.addAll(it)
            }
        }
        // Posted after the lists are filled, so anything reacting to it reads the new categories.
        EventPoster.postAddtype()
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == TYPE_DATA) {
            return BookViewHolder(layoutInflater.inflate(R.layout.item_bangdan_book, parent, false))
        }
        // headerView is inflated before the holder because the HeaderViewHolder constructor adds
        // it to fladd; with the lines reversed, the constructor would find headerView unset.
        if (viewType == 3) {
            //添加headerview
            headerView = layoutInflater.inflate(R.layout.view_vipinflate_header, parent, false)
            headerHolder = HeaderViewHolder(layoutInflater.inflate(R.layout.view_vipbook_header, parent, false))
            return headerHolder!!
        }
        return NoDataViewHolder(layoutInflater.inflate(R.layout.item_no_data, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Position 0 is the header, whose bindData ignores its argument; other positions read
        // books shifted down by one.
        if(position==0) {
            holder.bindData(allTypes)
        }
        if(position>0){
            holder.bindData(books[position-1])
        }
    }

    override fun getItemCount(): Int {
        // The extra item is the header, so an empty books list still shows the filters.
        return books.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if(position == 0){
            return 3
        }
        // Anything else in books can only be a NoDataItem, which gets the placeholder type.
        if (books[position-1] is Books.Book) {
            return TYPE_DATA
        }
        return TYPE_NO_DATA
    }

    /**
     * A null list leaves books empty with no placeholder. An empty non-null list becomes a single
     * NoDataItem. The old rows are removed and the new inserted from position 1, after the header.
     */
    fun setBooks(list: List<Books.Book>?) {
        // Notified before clearing, while books.size still counts the old rows.
        notifyItemRangeRemoved(1, books.size)
        books.clear()
        list?.let {
            books.addAll(it)
            if (books.isEmpty()) {
                books.add(NoDataItem())
            }
        }
        notifyItemRangeInserted(1, books.size)
    }

    fun appendBooks(list: List<Books.Book>?) {
        // A placeholder left by setBooks is dropped before appending; for example, placeholder
        // plus 3 new books leaves 3 rows from index 1. With a null list, books then stays empty
        // with no placeholder.
        if (books.size == 1 && books[0] is NoDataItem) {
            books.clear()
            notifyDataSetChanged()
        }
        list?.let {
            books.addAll(it)
            // Only reached when the incoming list and books are both empty.
            if (books.isEmpty()) {
                books.add(NoDataItem())
            }
            // The new items sit at the end, after the header. For example, 10 existing books plus
            // 5 new ones insert at adapter index 11 for 5 rows.
            notifyItemRangeInserted(books.size - list.size + 1, list.size)
        }
    }

    /**
     * Called as the screen is destroyed: the header holder leaves EventBus, which would otherwise
     * keep it, this adapter and the screen.
     */
    fun release() {
        headerHolder?.let { EventBus.getDefault().unregister(it) }
    }

    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The header receives allTypes and other rows their books entry; each holder ignores data
         * of a type it doesn't expect.
         */
        internal abstract fun bindData(data: Any?)
    }

    //没有数据
    inner class NoDataViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * The root of item_no_data must be a NoDataView, or this cast throws.
         */
        override fun bindData(data: Any?) {
            (itemView as NoDataView).setText("该标签暂无数据")
        }
    }

    //数据
    inner class BookViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        /**
         * Set on every bind, so a recycled holder opens the book it now shows.
         */
        private var itemData: Books.Book? = null

        private val coverIv = itemView.findViewById<SimpleDraweeView>(R.id.iv_book_icon)
        private val titleTv = itemView.findViewById<TextView>(R.id.tv_book_title)
        private val authorTv = itemView.findViewById<TextView>(R.id.tv_book_author)
        private val introTv = itemView.findViewById<TextView>(R.id.tv_book_intro)
        private val cateTv = itemView.findViewById<TextView>(R.id.tv_book_cate_name)
        private val statusTv = itemView.findViewById<TextView>(R.id.tv_book_status)
        private val sizeTv = itemView.findViewById<TextView>(R.id.tv_book_size)

        override fun bindData(data: Any?) {
            if (data is Books.Book) {
                itemData = data
                ImageLoaderHelper.load(coverIv, data.cover)
                titleTv.text = data.book_name
                authorTv.text = data.author
                introTv.text = data.intro
                // The size is shown with the 万 unit appended; size 12 shows as 12万.
                sizeTv.text = itemData?.size.toString()+"万"
                cateTv.text = data.cate_name

                // Visibility is set in both branches because holders are reused; INVISIBLE keeps
                // the label's space in the layout.
                if(TextUtils.isEmpty(data.cate_name)){
                    cateTv.visibility = View.INVISIBLE
                }else{
                    cateTv.visibility = View.VISIBLE
                }

                // Status 0 reads 连载; every other value reads 完结.
                if(data.status ==0 ){
                    statusTv.text = "连载"
                }else{
                    statusTv.text = "完结"
                }
            }
        }

        override fun onClick(v: View) {
            itemData?.let {
                // book_id must be non-null here, or the !! throws.
                BookDetailActivity.start(context, it.book_id!!)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Builds the filter panel and keeps it in sync; its click and event handlers write the
     * adapter's selectedGender, selectedCategory, selectedCategoryName and statusFilter.
     */
    inner class HeaderViewHolder(val containerView: View) : BaseViewHolder(containerView), View.OnClickListener{
        override fun bindData(data: Any?) {
        }

        var fladd : FrameLayout ?= null
        /**
         * Stays false until init finishes, so onViewAdd skips its attach path until then; it is
         * also cleared and set again around each attach.
         */
        var canAdd = false

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onViewAdd(event: ViewAddEvent) {
            val result = event.result
            // Result 1 attaches headerView and 0 detaches it; the parent check avoids adding a
            // view that already has a parent, which Android rejects with an exception.
            if (result == 1 && canAdd) {
                canAdd = false
                if (headerView?.parent == null) {
                    fladd?.addView(headerView)
                }
                canAdd = true
            } else if(event.result == 0) {
                if(headerView?.parent != null) {
                    fladd?.removeView(headerView)
                }
            }
        }

        var rcType : RecyclerView?= null
        var boyAndGirlTv : TextView?= null
        var boyTypeTv : TextView?= null
        var girlTypeTv : TextView?= null
        var ingAndEndTv : TextView?= null
        var ingTypeTv : TextView?= null
        var endTypeTv : TextView?= null
        var allTypeTv : TextView?= null
        var closeTv : TextView?= null
        var ivCloseType : ImageView?= null
        /**
         * Decides whether the type grid shows every type or only the first 4; both the text toggle
         * and the icon toggle flip it.
         */
        var expanded = false

        val bookSTypeAdapter = BookSTypeAdapter(context)

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onTypesLoaded(event: AddtypeEvent) {
            // The grid is rebuilt first, then the saved gender is applied. selectGender returns
            // early when nothing changes, so a saved -1 maps to 0 and leaves an already
            // all-genders state untouched.
            refreshTypeList()
            // Any other saved value applies no gender.
            when(AppPrefs.getCateSex()){
                -1->selectGender(0)
                1->selectGender(1)
                2->selectGender(2)
            }

        }

        init {
            // Registering here lets onViewAdd and onTypesLoaded receive events on the main thread;
            // release() is the matching unregister.
            EventBus.getDefault().unregister(this)
            EventBus.getDefault().register(this)

            fladd = containerView.findViewById(R.id.fladd)
            // headerView was set by onCreateViewHolder just before this holder was built.
            fladd?.addView(headerView)

            rcType = containerView.findViewById(R.id.rc_Type)
            allTypeTv = containerView.findViewById(R.id.mAllfenlei)

            boyAndGirlTv = containerView.findViewById(R.id.boyandgirlTv)
            boyTypeTv = containerView.findViewById(R.id.boyTypeTv)
            girlTypeTv = containerView.findViewById(R.id.girlTypeTv)

            ingAndEndTv = containerView.findViewById(R.id.ingandendTv)
            ingTypeTv = containerView.findViewById(R.id.ingTypeTv)
            endTypeTv = containerView.findViewById(R.id.endTypeTv)

            closeTv = containerView.findViewById(R.id.mClose)
            ivCloseType = containerView.findViewById(R.id.ivColseType)

            val ingandendCon = containerView.findViewById<ConstraintLayout>(R.id.ingandendCon)
            // The finished-only store hides the status row and sets statusFilter to 1 again, the
            // value the field already starts with for this store.
            if(mType == -1){
                ingandendCon.visibility = View.GONE
                statusFilter = 1
            }

            boyAndGirlTv?.setOnClickListener(this)
            boyTypeTv?.setOnClickListener(this)
            girlTypeTv?.setOnClickListener(this)
            ingAndEndTv?.setOnClickListener(this)
            ingTypeTv?.setOnClickListener(this)
            endTypeTv?.setOnClickListener(this)
            allTypeTv?.setOnClickListener(this)
            closeTv?.setOnClickListener(this)
            ivCloseType?.setOnClickListener(this)

            // The grid's four columns match the collapsed list of at most 4 types, so the
            // collapsed grid is one row.
            rcType?.layoutManager = GridLayoutManager(context, 4)
            rcType?.adapter = bookSTypeAdapter
            bookSTypeAdapter.setOnTypeSelectListener(object : BookSTypeAdapter.OnTypeSelectListener {
                // The first value is the chosen type's id, which the book request sends as
                // cate_id.
                override fun onTypeSelect(typeId: Int, cate_name: String) {
                    selectedCategory = typeId
                    selectedCategoryName = cate_name

                    // A specific type is now chosen, so the all-types label goes back to grey
                    // (#252525).
                    allTypeTv?.setTextColor(Color.parseColor("#252525"))

                    EventPoster.postChangeType()
                    updateSelectedText()
                }
            })

            // With a listener set, the frame is clickable and takes taps itself; onClick does
            // nothing for it.
            fladd?.setOnClickListener(this)

            // Only from here on may onViewAdd attach headerView.
            canAdd = true
        }


        override fun onClick(v: View?) {
            // Views are matched against the stored fields; the text toggle and the icon toggle
            // both flip expanded.
            when (v) {
                boyAndGirlTv -> {
                    //全部
                    selectGender(0)
                }
                boyTypeTv -> {
                    //男生
                    selectGender(1)
                }
                girlTypeTv -> {
                    //女生
                    selectGender(2)
                }
                ingAndEndTv -> {
                    //全部
                    selectStatus(-1)
                }
                ingTypeTv -> {
                    //连载
                    selectStatus(0)
                }
                endTypeTv -> {
                    //完本
                    selectStatus(1)
                }
                allTypeTv -> {
                    //全部分类
                    bookSTypeAdapter.selectedPosition = -1
                    bookSTypeAdapter.notifyDataSetChanged()
                    selectAllTypes()
                }
                ivCloseType -> {
                    //展开收起
                    expanded = !expanded
                    expandOrCollapseTypeList()
                }
                closeTv -> {
                    expanded = !expanded
                    expandOrCollapseTypeList()
                }
                fladd -> {
                }
            }
        }

        /**
         * Sets category -1 as the all marker, colors the all label blue, posts a change and
         * rewrites the summary.
         */
        fun selectAllTypes() {
            selectedCategory = -1
            selectedCategoryName = "全部"
            allTypeTv?.setTextColor(Color.parseColor("#5297f7"))
            EventPoster.postChangeType()
            updateSelectedText()
        }


        //点击选择性别
        fun selectGender(gender: Int) {
            // Does nothing when the gender is unchanged, so no change is posted.
            if (selectedGender != gender) {
                // Set before selectAllTypes, so the posted change and the summary already use the
                // new gender; the category goes back to all, so a type picked from the previous
                // gender's list isn't kept.
                selectedGender = gender

                selectAllTypes()
                refreshTypeList()

                // For example, gender 2 leaves the first two labels grey and colors the girl label
                // blue.
                if (selectedGender == 0) {
                    boyAndGirlTv?.setTextColor(Color.parseColor("#5297F7"))
                    boyTypeTv?.setTextColor(Color.parseColor("#252525"))
                    girlTypeTv?.setTextColor(Color.parseColor("#252525"))
                } else if (selectedGender == 1) {
                    boyAndGirlTv?.setTextColor(Color.parseColor("#252525"))
                    boyTypeTv?.setTextColor(Color.parseColor("#5297F7"))
                    girlTypeTv?.setTextColor(Color.parseColor("#252525"))
                } else if (selectedGender == 2) {
                    boyAndGirlTv?.setTextColor(Color.parseColor("#252525"))
                    boyTypeTv?.setTextColor(Color.parseColor("#252525"))
                    girlTypeTv?.setTextColor(Color.parseColor("#5297F7"))
                }
            }
        }

        fun selectStatus(status: Int) {
            // Works like selectGender with -1 all, 0 ongoing and 1 finished; nothing happens when
            // the value is unchanged.
            if (statusFilter != status) {

                statusFilter = status

                EventPoster.postChangeType()
                updateSelectedText()
                if (statusFilter == -1) {
                    ingAndEndTv?.setTextColor(Color.parseColor("#5297F7"))
                    ingTypeTv?.setTextColor(Color.parseColor("#252525"))
                    endTypeTv?.setTextColor(Color.parseColor("#252525"))
                } else if (statusFilter == 0) {
                    ingAndEndTv?.setTextColor(Color.parseColor("#252525"))
                    ingTypeTv?.setTextColor(Color.parseColor("#5297F7"))
                    endTypeTv?.setTextColor(Color.parseColor("#252525"))
                } else if (statusFilter == 1) {
                    ingAndEndTv?.setTextColor(Color.parseColor("#252525"))
                    ingTypeTv?.setTextColor(Color.parseColor("#252525"))
                    endTypeTv?.setTextColor(Color.parseColor("#5297F7"))
                }
            }
        }

        /**
         * Replaces the shown types through setTypes. expandOrCollapseTypeList does the same work and
         * is used for the expand and collapse toggles. Collapsed shows the first 4 entries, or all
         * of them when there are 4 or fewer.
         */
        fun refreshTypeList(){
            // For example, collapsed with gender 1 and 10 boy types passes boyTypes.subList(0, 4),
            // the first 4.
            if (expanded) {
                closeTv?.text = ("收起")
                ivCloseType?.setImageResource(R.drawable.open_type)

                if (selectedGender == 0) {
                    bookSTypeAdapter.setTypes(allTypes)
                } else if (selectedGender == 1) {
                    bookSTypeAdapter.setTypes(boyTypes)
                } else {
                    bookSTypeAdapter.setTypes(girlTypes)
                }

            } else {
                closeTv?.text = "展开"
                ivCloseType?.setImageResource(R.drawable.close_type)

                if (selectedGender == 0) {
                    if (allTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(allTypes)
                    } else {
                        bookSTypeAdapter.setTypes(allTypes.subList(0, 4))
                    }
                } else if (selectedGender == 1) {
                    if (boyTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(boyTypes)
                    } else {
                        bookSTypeAdapter.setTypes(boyTypes.subList(0, 4))
                    }
                } else {
                    if (girlTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(girlTypes)
                    } else {
                        bookSTypeAdapter.setTypes(girlTypes.subList(0, 4))
                    }
                }
            }
        }

        //展开收起二级类型
        fun expandOrCollapseTypeList() {

            // Called after expanded is flipped, so true shows the whole list for the current
            // gender and false trims it to 4.
            if (expanded) {
                closeTv?.text = ("收起")
                ivCloseType?.setImageResource(R.drawable.open_type)

                if (selectedGender == 0) {
                    bookSTypeAdapter.setTypes(allTypes)
                } else if (selectedGender == 1) {
                    bookSTypeAdapter.setTypes(boyTypes)
                } else {
                    bookSTypeAdapter.setTypes(girlTypes)
                }

            } else {
                closeTv?.text = "展开"
                ivCloseType?.setImageResource(R.drawable.close_type)

                if (selectedGender == 0) {
                    if (allTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(allTypes)
                    } else {
                        bookSTypeAdapter.setTypes(allTypes.subList(0, 4))
                    }
                } else if (selectedGender == 1) {
                    if (boyTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(boyTypes)
                    } else {
                        bookSTypeAdapter.setTypes(boyTypes.subList(0, 4))
                    }
                } else {
                    if (girlTypes.size <= 4) {
                        bookSTypeAdapter.setTypes(girlTypes)
                    } else {
                        bookSTypeAdapter.setTypes(girlTypes.subList(0, 4))
                    }
                }
            }
        }

        fun updateSelectedText() {
            // Builds the gender prefix, then the category name, then the status only when mType is
            // 1. For example, gender 1, category 全部, mType 1 and statusFilter 0 give "男 全部 连载 ";
            // statusFilter -1 adds nothing.
            var prefix = ""
            if (selectedGender == 1) prefix = "男 "
            else if (selectedGender == 2) prefix = "女 "

            var name = "$prefix$selectedCategoryName"
            if(mType == 1){
                if (statusFilter == 1) {
                    name += " 完结 "
                } else if (statusFilter == 0) {
                    name += " 连载 "
                }
            }

            nameView.text = name
        }
    }
}

/*
 * Shows the list of cached book records and lets the user remove them. configViews wires the list,
 * a one-pixel divider, a touch listener that slides a row sideways to reveal its delete view, and
 * the title buttons. initDatas then loads the records on an IO thread and hands them to
 * BookCacheAdapter on the main thread. The right title button toggles the adapter's operation
 * status and, with it, a pop-up bar inflated into popStub that slides down into place. While that
 * status is on, row swiping is skipped, and the pop-up's labels follow selection counts reported
 * back through onSelectedCountChange.
 */
package com.midero.novel.page.bookcache

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.support.BookCacheRecord
import com.midero.novel.cache.BookCacheRecordManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import rx.Observable
import rx.schedulers.Schedulers
import rx.android.schedulers.AndroidSchedulers

class BookCacheActivity : BaseActivity() , BookCacheAdapter.OnSelectListener {
    companion object Factory {
        /**
         * Opens this page from another activity with a slide-in from the right; finish below plays
         * the matching slide-out, with stay_300 applied to the activity left behind in both
         * directions.
         */
        fun invoke(context: Activity){
            context.startActivity(Intent(context , BookCacheActivity::class.java))
            context.overridePendingTransition(R.anim.in_from_right , R.anim.stay_300)
        }
    }

    private var titleView : TitleView? = null
    private var recyclerView : RecyclerView? = null
    /**
     * Holds at most one inflated pop-up, because showPopUpView empties it before adding a new one.
     */
    private var popStub : ViewGroup? = null
    private var bookCacheAdapter : BookCacheAdapter? = null
    /**
     * Set when edit mode opens the pop-up; onSelectedCountChange forwards counts to it only while
     * it is non-null.
     */
    private var popUpViewHolder : PopUpViewHolder? = null


    override fun configViews() {
        titleView = findViewById(R.id.view_title)
        recyclerView = findViewById(R.id.rv_book_cache)
        popStub = findViewById(R.id.fl_pop_sub)

        bookCacheAdapter = BookCacheAdapter(this)
        recyclerView?.adapter = bookCacheAdapter
        recyclerView?.layoutManager = LinearLayoutManager(this , LinearLayoutManager.VERTICAL , false)
        recyclerView?.addItemDecoration(object : RecyclerView.ItemDecoration(){

            val paint = Paint().apply {
                color = ResourcesCompat.getColor(
                        resources,
                        R.color.common_divider_narrow,
                        theme)
            }
            // Divider thickness in pixels; getItemOffsets reserves exactly this much below each
            // row so onDraw paints into that gap.
            val lineHeight = 1

            override fun onDraw(canvas: Canvas?, parent: RecyclerView?, state: RecyclerView.State?) {
                super.onDraw(canvas, parent, state)

                val tempRect = Rect()

                // Visits only attached children, so with zero children the range 0..-1 is empty
                // and nothing is drawn. For a child whose bottom is 120, the filled rect spans y
                // 120 to 121 across the full list width.
                for(index in 0..((parent?.childCount ?: 0) - 1)){
                    val child = parent?.getChildAt(index)
                    tempRect.apply {
                        left = 0
                        top = child?.bottom as Int
                        right = parent?.width as Int
                        bottom = (child?.bottom as Int) + lineHeight
                    }
                    canvas?.drawRect(tempRect , paint)
                }
            }

            override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect?.apply {
                    this.bottom = lineHeight
                }
            }
        })
        recyclerView?.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            private var swipedHolder : BookCacheAdapter.VH? = null
            private var pressedHolder : BookCacheAdapter.VH? = null
            private var downX = 0f
            private var downY = 0f

            override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
                // Swipes are tracked only outside edit mode; a null adapter also compares unequal
                // to false, so tracking is skipped then as well.
                if(bookCacheAdapter?.getOperationStatus() != false){
                    return false
                }
                when(e?.actionMasked){
                    MotionEvent.ACTION_DOWN -> {
                        downX = e?.x!!
                        downY = e?.y!!

                        val view = rv?.findChildViewUnder(downX, downY) ?: return false
                        pressedHolder = rv.getChildViewHolder(view) as BookCacheAdapter.VH
                        // Pressing a different row closes the row left open by the previous swipe,
                        // scrolling it back to 0 over 200 ms.
                        if(pressedHolder != swipedHolder){
                            swipedHolder?.itemView?.run {
                                ObjectAnimator.ofInt(this, "ScrollX", this.scrollX, 0)
                                        .setDuration(200)
                                        .start()
                            }
                        }
                    }
                    MotionEvent.ACTION_UP , MotionEvent.ACTION_CANCEL ->{
                        val upX = e?.x!!
                        val upY = e?.y!!

                        // A release counts as a swipe when horizontal travel beats vertical
                        // travel. Down at (100,50) and up at (40,60) gives 60 > 10, so the pressed
                        // row scrolls left by its delete view's width to reveal it.
                        if(Math.abs(upX - downX) > Math.abs(upY - downY)){
                            swipedHolder = pressedHolder

                            val deleteWidth = swipedHolder?.mDeleteView?.width ?: 0
                            swipedHolder?.itemView?.run {
                                ObjectAnimator.ofInt(this, "ScrollX", this.scrollX, deleteWidth)
                                    .setDuration(200)
                                    .start()
                            }
                        }
                    }
                }

                // Delegating to the base class means the event is not intercepted, so taps and the
                // list's own scrolling still reach their handlers.
                return super.onInterceptTouchEvent(rv, e)
            }
        })

        bookCacheAdapter?.setOnEventListener(this)
        titleView?.setRightContent("编辑")
        titleView?.setOnClickLeftListener(object : TitleView.OnClickLeftListener{
            override fun onClickLeft() {
                finish()
            }
        })
        titleView?.setOnClickRightListener(object : TitleView.OnClickRightListener{
            override fun onClickRight() {
                // Toggles edit mode: the adapter status, the title text and the pop-up change
                // together, so leaving edit mode also slides the pop-up away.
                if(bookCacheAdapter!!.getOperationStatus()){
                    titleView?.setRightContent("编辑")
                    bookCacheAdapter?.setOperationStatus(false)

                    disMissPopUpView(300)
                }else{
                    titleView?.setRightContent("完成")
                    bookCacheAdapter?.setOperationStatus(true)

                    val popUpView = showPopUpView(R.layout.view_select_operation_pop_up , 300)
                    popUpView?.run {
                        popUpViewHolder = PopUpViewHolder(this)
                    }
                }
            }
        })
    }

    override fun initDatas() {
        showLoading()
        // just(null) only starts the chain. The first observeOn moves the map call onto the IO
        // scheduler, and the second brings its result back to the main thread for the adapter.
        Observable.just(null)
            .observeOn(Schedulers.io())
            .map { BookCacheRecordManager.getBookCacheInfos() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : EmptyResultSubscriber<List<BookCacheRecord>?>(){
                override fun onSuccess(result: List<BookCacheRecord>?) {
                    // A null list leaves the adapter untouched.
                    result?.run {
                        bookCacheAdapter?.setData(this)
                    }
                }

                override fun onFinish(success: Boolean, result: List<BookCacheRecord>?, error: Throwable?) {
                    // Hiding the loader here rather than in onSuccess ties it to the callback that
                    // carries both the success flag and any error.
                    hideLoading()
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_book_cache
    }

    override fun getPageName(): String {
        return "书籍缓存页面"
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300 , R.anim.out_to_right)
    }

    /**
     * Returns the inflated pop-up, or null when the container view was not found.
     */
    fun showPopUpView(layoutId : Int , ms : Long) : View?{
        popStub?.run {
            removeAllViews()

            val popUpView = LayoutInflater.from(this@BookCacheActivity).inflate(layoutId, this , false)
            addView(popUpView)

            // Extra bottom padding equal to the container height keeps the last rows scrollable
            // out from under the pop-up; disMissPopUpView subtracts the same amount.
            recyclerView!!.setPadding(recyclerView!!.paddingLeft , recyclerView!!.paddingTop , recyclerView!!.paddingRight , recyclerView!!.paddingBottom + height)

            //等待布局完成后才开始动画
            post(object : Runnable{
                override fun run() {
                    // Starting at -height places the pop-up one full height above its resting
                    // position, from which it slides to 0.
                    val animator = ObjectAnimator.ofFloat(
                            popStub,
                            "translationY" ,
                            -height.toFloat(),
                            0f
                    ).setDuration(ms)
                    animator.start()
                }
            })

            return popUpView
        }

        return null
    }

    fun disMissPopUpView(ms: Long){
        popStub?.run {
            //在有子View显示的状态下再进行动画操作
            if(childCount == 0){
                return
            }

            // The early return above keeps this subtraction paired with the single addition made
            // in showPopUpView.
            recyclerView!!.setPadding(recyclerView!!.paddingLeft , recyclerView!!.paddingTop , recyclerView!!.paddingRight , recyclerView!!.paddingBottom - height)

            val animator = ObjectAnimator.ofFloat(
                    this ,
                    "translationY" ,
                    0f ,
                    -height.toFloat()
            ).setDuration(ms)
            animator.addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    if(animation != null){
                        // Children are removed only after the slide ends so the bar stays visible
                        // while it moves; a later dismiss then returns early.
                        removeAllViews()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            animator.start()
        }
    }

    /**
     * Called back by the adapter; ignored when no pop-up holder exists.
     */
    override fun onSelectedCountChange(count: Int) {
        popUpViewHolder?.setSelCount(count)
    }

    /**
     * Binds the select-all and delete buttons of one inflated pop-up and keeps their labels in
     * step with the adapter's selection.
     */
    inner class PopUpViewHolder(mPopUpView : View) : View.OnClickListener {
        var mSelBtn : TextView
        var mDelBtn : TextView

        init {
            mSelBtn = mPopUpView.findViewById(R.id.tv_sel)
            mDelBtn = mPopUpView.findViewById(R.id.tv_del)

            mSelBtn.setOnClickListener(this)
            mDelBtn.setOnClickListener(this)

            //update select count
            setSelCount(bookCacheAdapter!!.getSelectedCount())
        }

        fun setSelCount(count : Int){
            // The delete label embeds the count, and the select button shows the cancel text only
            // when every item is selected.
            mDelBtn.setText(String.format("删除(%d)" , count))
            if(bookCacheAdapter!!.isSelectedAll()){
                mSelBtn.setText("取消")
            }else{
                mSelBtn.setText("全选")
            }
        }

        override fun onClick(v: View) {
            when(v.id){
                R.id.tv_sel -> {
                    // Labels are set directly here instead of through setSelCount, using 0 after
                    // unselecting and the adapter's count after selecting.
                    bookCacheAdapter?.also {
                        if(it.isSelectedAll()){
                            it.unselectAll()

                            mDelBtn.setText(String.format("删除(%d)" , 0))
                            mSelBtn.text = "全选"
                        }else{
                            it.selectAll()

                            mDelBtn.setText(String.format("删除(%d)" , it.getSelectedCount()))
                            mSelBtn.text = "取消"
                        }
                    }
                }
                R.id.tv_del -> {
                    bookCacheAdapter?.delete()

                    // Cleared before dismissing so later count changes no longer reach this
                    // holder's views.
                    popUpViewHolder = null

                    disMissPopUpView(300)
                }
            }
        }
    }
}

/*
 * Shows recharge options in a RecyclerView and tracks which one is selected. setData replaces the
 * list and setIsFirst switches how rows are labelled, and both redraw every row. A row tap moves
 * the selection, maps its position to a fixed yuan amount, writes that amount into the external
 * TextView, logs an analytics event and then calls the optional listener. Each VH reads the
 * adapter's selectedPos and isFirst in bindData to pick its background, text spans and badge
 * visibility.
 */
package com.midero.novel.page.myaccount.recharge

import android.app.Activity
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.RechargeItem
import com.umeng.analytics.MobclickAgent

class RechargeAdapter(val context: Activity, val mRMBNumbTv:TextView) : RecyclerView.Adapter<RechargeAdapter.VH>() {

    private val rechargeItems = mutableListOf<RechargeItem>()

    /**
     * Starts at 100 to match the default selectedPos of 3, which maps to 100 in the click handler.
     */
    var selectedRMB = 100
    /**
     * bindData checks only for the value 1; any other value uses the givebookcoins branch.
     */
    var isFirst:Int = 0
    private val layoutInflater = LayoutInflater.from(context)

    // position 3 is the recommended item and is selected by default
    private var selectedPos = 3

    var mItemOnclickListener:ItemOnclickListener? = null

    /**
     * A null list just empties the adapter.
     */
    fun setData(list: List<RechargeItem>?) {
        rechargeItems.clear()
        list?.let {
            rechargeItems.addAll(it)
        }
        notifyDataSetChanged()
    }

    fun setIsFirst(isFirst:Int){
        this.isFirst = isFirst
        notifyDataSetChanged()
    }
    fun setItemOnclickListener(itemOnclickListener: ItemOnclickListener) {
        this.mItemOnclickListener = itemOnclickListener
    }


    override fun onBindViewHolder(holder: VH, position: Int) {
        val rechargeItem = rechargeItems[position]
        holder.bindData(rechargeItem, position)
        // The handler uses the position captured when this row was bound.
        holder.itemView.setOnClickListener (object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (selectedPos != position) {
                    selectedPos = position
                    // The amount comes from the row position, not from the item's rmbcoins. For
                    // example, tapping position 1 sets 30. Positions above 5 keep the previous
                    // amount.
                    selectedRMB = if (selectedPos==0){
                                        10
                                    }else if(selectedPos==1){
                                        30
                                    }else if(selectedPos==2){
                                        50
                                    }else if(selectedPos==3){
                                        100
                                    }else if(selectedPos==4){
                                        200
                                    }else if(selectedPos==5){
                                        500
                                    }else{
                                        selectedRMB
                                    }
                    mRMBNumbTv.text = "需要支付:"+selectedRMB+"元"
                    // Rebinds all rows so the old selection loses its selected background and the
                    // new one gains it.
                    notifyDataSetChanged()
                }
                // Runs on every tap, including a tap on the row that is already selected, so the
                // event and listener fire even when nothing changed.
                MobclickAgent.onEvent(context,"7",""+selectedRMB)
                mItemOnclickListener?.onClick()
            }
        })
    }

    override fun getItemCount() = rechargeItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(layoutInflater.inflate(R.layout.item_recharge, parent, false))
    }

    interface ItemOnclickListener{
        fun onClick()
    }
    /**
     * The !! throws if the inflated view is null.
     */
    inner class VH(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var mItemViewCl: ConstraintLayout ?=null
        var bookcoinsTv: TextView? = null
        var givebookcoinsTv: TextView? =null
        var rmbcoinsTv: TextView?=null

        var itemData:RechargeItem? = null
        var viewRecommend :View? = null
        init {
            bookcoinsTv = itemView?.findViewById(R.id.bookcoinsTv)
            givebookcoinsTv =itemView?.findViewById(R.id.givebookcoinsTv)
            rmbcoinsTv = itemView?.findViewById(R.id.rmbcoinsTv)
            mItemViewCl = itemView?.findViewById(R.id.mItemViewCl)

            viewRecommend = itemView?.findViewById(R.id.viewRecommend)
        }

        fun bindData(rechargeItem: RechargeItem?, position: Int) {
            rechargeItem?.let {
                itemData = it
                if (position == selectedPos) {
                    mItemViewCl?.setBackgroundResource(R.drawable.bg_recharge_item_seleted)
                } else {
                    mItemViewCl?.setBackgroundResource(R.drawable.bg_recharge_item_un)
                }
                rmbcoinsTv?.text= "${it.rmbcoins}元"
                // givebookcoins is converted to Int and divided by 100f. For example, 250 gives
                // "多赠2.5元".
                givebookcoinsTv?.text="多赠${itemData?.givebookcoins?.run {
                    this?.toInt()?.div(100f)
                }}元"
                // In this mode the coin amount is shown twice, as coins and as tickets, and the
                // bonus line is hidden.
                if(isFirst == 1){
                    val recharge = "${it.bookcoins}书币+${it.bookcoins}书券"
                    val spannableText = SpannableString(recharge)
                    val bookcoins = ForegroundColorSpan(Color.parseColor("#8e97a2"))
                    val bookticket = ForegroundColorSpan(Color.parseColor("#ff8f16"))
                    // The split point is the digit count plus the two characters of "书币". For
                    // bookcoins 1000, the first 6 characters are grey and the rest, "+1000书券", is
                    // orange.
                    spannableText.setSpan(bookcoins, 0, it.bookcoins.toString().length+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannableText.setSpan(bookticket, it.bookcoins.toString().length+2, spannableText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    bookcoinsTv?.text = spannableText
                    givebookcoinsTv?.visibility=View.GONE
                }else{
                    // With no bonus, only the plain coin text is shown.
                    if (itemData?.givebookcoins ==0){
                        bookcoinsTv?.text="${it.bookcoins}书币"
                        givebookcoinsTv?.visibility=View.GONE
                    }else{
                        val recharge = "${it.bookcoins}书币+${it.givebookcoins}书券"
                        val spannableText = SpannableString(recharge)
                        val bookcoins = ForegroundColorSpan(Color.parseColor("#8e97a2"))
                        val bookticket = ForegroundColorSpan(Color.parseColor("#ff8f16"))
                        spannableText.setSpan(bookcoins, 0, it.bookcoins.toString().length+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        spannableText.setSpan(bookticket, it.bookcoins.toString().length+2, spannableText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        bookcoinsTv?.text = spannableText
                        givebookcoinsTv?.visibility=View.VISIBLE
                    }
                }


                // The recommend badge is tied to position 3 alone and does not follow the current
                // selection.
                if (position==3){
                    viewRecommend?.visibility=View.VISIBLE
                }else{
                    viewRecommend?.visibility=View.GONE
                }
            }
        }
    }

}

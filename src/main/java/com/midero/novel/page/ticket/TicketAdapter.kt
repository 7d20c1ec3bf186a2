/*
 * Shows a list of book tickets in a RecyclerView, with every row styled by one shared type code.
 * Callers replace the list and set that type through setData, or append rows through addData, and
 * both rebind every row. Each holder applies the shared ticket font once when it is created.
 * bindData then fills in the value, source name and expiry text, and picks colors and a background
 * from the adapter's type.
 */
package com.midero.novel.page.ticket

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.GetTicketList
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_ticket.*

class TicketAdapter(private val context: Context) : RecyclerView.Adapter<TicketAdapter.TicketVH>() {

    // Backing rows owned by the adapter; addAll copies the elements, so later changes to the
    // caller's list do not reach it.
    private val mData = mutableListOf<GetTicketList.Ticket>()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    // Style code shared by all rows, not set per item: 0 uses the unused-ticket look, 1 the used
    // one and 2 the invalid one.
    private var mType = 0
    // Loaded from assets once per adapter and shared by every holder, instead of once per row.
    private val mTicketfont: Typeface = Typeface.createFromAsset(context.assets,"ticket.ttf")

    // Clears first, so a null list leaves the screen empty; the type is stored before the notify
    // so the rebound rows use it.
    fun setData(list: List<GetTicketList.Ticket>?, type: Int) {
        mData.clear()
        mType = type
        list?.also { mData.addAll(it) }
        notifyDataSetChanged()
    }

    // Appends after the current rows; the row style stays as the last setData left it.
    fun addData(list: List<GetTicketList.Ticket>?, type: Int) {
        list?.also { mData.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketVH {
        return TicketVH(mLayoutInflater.inflate(R.layout.item_ticket, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: TicketVH, position: Int) {
        holder.bindData(mData[position])
    }

    inner class TicketVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), LayoutContainer,
            View.OnClickListener {

        private var mItemData: GetTicketList.Ticket? = null

        /**
         * Runs once per holder, so recycled rows keep the font without setting it again on each
         * bind.
         */
        init {
            mTicketValueTv.typeface = mTicketfont
            mTicketUnitTv.typeface = mTicketfont
        }

        override fun onClick(v: View?) {

        }

        /**
         * Items that are not tickets are skipped, which leaves whatever the recycled views last
         * showed.
         */
        fun bindData(item: Any) {
            if (item !is GetTicketList.Ticket) return
            mItemData = item
            mTicketValueTv.text = mItemData?.book_ticket.toString()
            mObtainWayTv.text = mItemData?.type_name
            mDeadlineTv.text = "有效期至${mItemData?.expire_at}"
            // Only 0, 1 and 2 are handled; any other type keeps the colors and background from
            // inflation or from the previous bind.
            when (mType) {
                0 -> {
                    mTicketValueTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.goldColor,context.theme))
                    mTicketUnitTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.goldColor,context.theme))
                    mTicketBgIv.setImageResource(R.drawable.unused_ticket_bg)
                }
                1 -> {
                    mTicketValueTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.common_h3,context.theme))
                    mTicketUnitTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.common_h3,context.theme))
                    mTicketBgIv.setImageResource(R.drawable.used_ticket_bg)
                }
                2 -> {
                    mTicketValueTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.common_h3,context.theme))
                    mTicketUnitTv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.common_h3,context.theme))
                    mTicketBgIv.setImageResource(R.drawable.invalid_ticket_bg)
                }
            }
        }

    }
}

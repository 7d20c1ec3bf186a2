/*
 * Keeps a private list of feedback items that setData replaces and addData extends page by page.
 * Each row shows the item's content and time. A reply, when there is one, is formatted through the
 * feedback_reply string resource. Rows have no click handling.
 */
package com.midero.novel.page.feedback

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.FeedBackListResp

/**
 * The user's feedback, each with its time and the service's reply (hidden until there is one).
 */
class FeedBackListAdapter(context: Activity) : RecyclerView.Adapter<FeedBackListAdapter.VH>() {

    private val items = mutableListOf<FeedBackListResp.FeedBackItem>()
    private val layoutInflater = LayoutInflater.from(context)

    /** Replaces the rows; a null list empties the adapter. */
    fun setData(list: List<FeedBackListResp.FeedBackItem>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    /** Appends a later page; a null list adds nothing. */
    fun addData(list: List<FeedBackListResp.FeedBackItem>?) {
        // Returns early on empty as well as null, so no zero-length insert is notified.
        if (list == null || list.isEmpty()) return
        // start is the old size and so the first new position; for example, 10 rows plus 5 gives
        // notifyItemRangeInserted(10, 5), and the rows already shown stay bound.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_feed_back, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.contentView.text = item.content
        holder.timeView.text = item.time
        // Both branches set visibility because a reused holder may still show the previous item's
        // reply.
        if (TextUtils.isEmpty(item.reply)) {
            holder.replyView.visibility = View.GONE
        } else {
            holder.replyView.visibility = View.VISIBLE
            // The reply is filled into the feedback_reply format string through the row's own
            // context.
            holder.replyView.text = holder.itemView.context.getString(R.string.feedback_reply, item.reply)
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val contentView: TextView = view.findViewById(R.id.mFeedContentTv)
        val timeView: TextView = view.findViewById(R.id.mFeedTimeTv)
        val replyView: TextView = view.findViewById(R.id.mFeedReplyTv)
    }
}

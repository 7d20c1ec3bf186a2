package com.midero.novel.page.topic

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Topicinfo
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity
import com.midero.novel.utils.ImageLoaderHelper

/**
 * The hot topics, one cover per row; a row opens its topic.
 */
class HotTopicAdapter(private val context: Activity) : RecyclerView.Adapter<HotTopicAdapter.VH>() {

    private val mData = mutableListOf<Topicinfo>()

    fun setData(list: List<Topicinfo>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    fun addData(list: List<Topicinfo>?) {
        if (list == null || list.isEmpty()) return
        val start = mData.size
        mData.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_hot_topic, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val coverSv: SimpleDraweeView = itemView.findViewById(R.id.mHotCoverSv)
        private var itemData: Topicinfo? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bindData(topic: Topicinfo) {
            itemData = topic
            ImageLoaderHelper.load(coverSv, topic.cover)
        }

        override fun onClick(v: View?) {
            val topic = itemData ?: return
            topic.id?.let { TopicDetailActivity.invoke(context, topic.show_type, it) }
        }
    }
}

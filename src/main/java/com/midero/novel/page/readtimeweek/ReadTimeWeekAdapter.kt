package com.midero.novel.page.readtimeweek

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.bean.TaskListResp
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils

/**
 * The week's reading-time tasks; a reached task is exchanged for its tickets from its row.
 */
class ReadTimeWeekAdapter(private val context: Activity) : RecyclerView.Adapter<ReadTimeWeekAdapter.VH>() {

    private val mData = mutableListOf<TaskListResp.Task>()

    fun setData(list: List<TaskListResp.Task>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_read_week_task, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val titleTv: TextView = itemView.findViewById(R.id.tv_task_title)
        private val ticketTv: TextView = itemView.findViewById(R.id.tv_task_ticket)
        private val stateTv: TextView = itemView.findViewById(R.id.tv_task_state)
        private var itemData: TaskListResp.Task? = null

        init {
            stateTv.setOnClickListener(this)
        }

        fun bindData(task: TaskListResp.Task) {
            itemData = task
            titleTv.text = task.title
            ticketTv.text = "+${task.ticket}书券"
            when (task.status) {
                1 -> {
                    stateTv.text = "领取"
                    stateTv.isEnabled = true
                }
                2 -> {
                    stateTv.text = "已领取"
                    stateTv.isEnabled = false
                }
                else -> {
                    stateTv.text = "未完成"
                    stateTv.isEnabled = false
                }
            }
        }

        override fun onClick(v: View?) {
            val task = itemData ?: return
            if (task.status != 1) return
            NovelApi.getInstance().changeTask(task.id).subscribe(object : EmptyResultSubscriber<Base>() {
                override fun onSuccess(resp: Base?) {
                    if (resp != null && resp.code == 200) {
                        task.status = 2
                        notifyItemChanged(adapterPosition)
                        ToastUtils.show("成功领取${task.ticket}书券")
                        EventPoster.postAccChange()
                    } else {
                        ToastUtils.show(resp?.msg ?: "领取失败")
                    }
                }

                override fun onFailure(message: String?) {
                    ToastUtils.show("领取失败")
                }
            })
        }
    }
}

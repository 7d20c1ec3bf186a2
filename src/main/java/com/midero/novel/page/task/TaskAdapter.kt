package com.midero.novel.page.task

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.CheckResp
import com.midero.novel.bean.TaskListResp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.main.MainActivity
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.page.personalinfo.PersonalInfoActivity
import com.midero.novel.page.userPrefs.UserPrefsActivity
import com.midero.novel.utils.ToastUtils

/**
 * The tasks of one tab. A task not done yet leads to its screen through TaskSkipDialog (or straight
 * there once the dialog was told not to show again); a finished one is claimed with saveTask.
 */
class TaskAdapter(private val context: Activity) : RecyclerView.Adapter<TaskAdapter.VH>() {

    private val mData = mutableListOf<TaskListResp.Task>()

    fun setData(list: List<TaskListResp.Task>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_task, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val titleTv: TextView = itemView.findViewById(R.id.mTaskTitleTv)
        private val ticketTv: TextView = itemView.findViewById(R.id.mTaskTicketTv)
        private val stateTv: TextView = itemView.findViewById(R.id.mTaskStateTv)
        private var itemData: TaskListResp.Task? = null

        init {
            stateTv.setOnClickListener(this)
        }

        // 0 not done yet, 1 can be claimed, 2 claimed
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
                    stateTv.text = "去完成"
                    stateTv.isEnabled = true
                }
            }
        }

        override fun onClick(v: View?) {
            val task = itemData ?: return
            when (task.status) {
                0 -> if (AppPrefs.getTaskSkipType(task.id) == 1) goTo(task.id) else TaskSkipDialog(context, task.id).show()
                1 -> claim(task)
            }
        }

        private fun claim(task: TaskListResp.Task) {
            NovelApi.getInstance().saveTask(task.id).subscribe(object : EmptyResultSubscriber<CheckResp>() {
                override fun onSuccess(resp: CheckResp?) {
                    if (resp != null && resp.code == 200) {
                        task.status = 2
                        notifyItemChanged(adapterPosition)
                        ToastUtils.show("成功领取${task.ticket}书券")
                        EventPoster.postAccChange()
                    } else {
                        ToastUtils.show(if (TextUtils.isEmpty(resp?.msg)) "领取失败" else resp?.msg)
                    }
                }

                override fun onFailure(msg: String?) {
                    ToastUtils.show("领取失败")
                }
            })
        }
    }

    // The screens TaskSkipDialog's go button opens, for a task whose dialog is not shown again.
    private fun goTo(type: Int) {
        when (type) {
            5 -> RechargeActivity.ActivityLauncher.start(context)
            7 -> UserPrefsActivity.start(context, false)
            8 -> PersonalInfoActivity.start(context)
            9, 10 -> MainActivity.invokeToSJ(context)
            else -> MainActivity(context, null)
        }
    }
}

package com.midero.novel.page.share

import android.app.Activity
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/**
 * The share targets of UmShareDialog; tapping one shares the link with its title and intro there
 * and closes the dialog.
 */
class ShareItemAdapter(val context: Activity, val url: String, val title: String, val des: String, val dialog: Dialog) :
        RecyclerView.Adapter<ShareItemAdapter.ShareVH>() {

    private val items: MutableList<SHARE_MEDIA> = mutableListOf()

    fun setData(list: List<SHARE_MEDIA>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareVH {
        return ShareVH(LayoutInflater.from(context).inflate(R.layout.item_share, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ShareVH, position: Int) {
        holder.bind(items[position])
    }

    inner class ShareVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val iconIv: ImageView = itemView.findViewById(R.id.iv_share_icon)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_share_name)
        private var media: SHARE_MEDIA? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: SHARE_MEDIA) {
            media = item
            when (item) {
                SHARE_MEDIA.WEIXIN_CIRCLE -> { iconIv.setImageResource(R.drawable.share_wechat_circle); nameTv.text = "朋友圈" }
                SHARE_MEDIA.WEIXIN -> { iconIv.setImageResource(R.drawable.share_wechat); nameTv.text = "微信" }
                SHARE_MEDIA.QQ -> { iconIv.setImageResource(R.drawable.share_qq); nameTv.text = "QQ" }
                SHARE_MEDIA.QZONE -> { iconIv.setImageResource(R.drawable.share_qzone); nameTv.text = "QQ空间" }
                SHARE_MEDIA.SINA -> { iconIv.setImageResource(R.drawable.share_sina); nameTv.text = "微博" }
            }
        }

        override fun onClick(v: View?) {
            val platform = media ?: return
            val web = UMWeb(url)
            web.setTitle(title)
            web.setDescription(des)
            ShareAction(context).setPlatform(platform).withMedia(web).share()
            dialog.dismiss()
        }
    }
}

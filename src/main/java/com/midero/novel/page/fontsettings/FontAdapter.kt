/*
 * Combines three sources for each row: the font list from setData, FontManager's record of which
 * fonts are on the device and selected, and a progress map fed by FontDownloadEvents from the
 * EventBus. The adapter subscribes only while attached, and each event updates the map and rebinds
 * every row. A tap either selects a font that is present and posts a reader-recreate event, or
 * creates a DownloadFontService for a font that is absent; that download's progress then returns
 * as events.
 */
package com.midero.novel.page.fontsettings

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.FontData
import com.midero.novel.bean.support.FontDownloadEvent
import com.midero.novel.cache.EventPoster
import com.midero.novel.cache.FontManager
import com.midero.novel.service.DownloadFontService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fonts with their state: in use, downloaded, downloading (percent) or to download. A tap uses
 * a font that is on the device and downloads one that is not.
 */
class FontAdapter(val context: Activity) : RecyclerView.Adapter<FontAdapter.VH>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val mData = mutableListOf<FontData>()
    // download progress in percent by font type, from DownloadFontService's events
    private val mProgress = mutableMapOf<String, Int>()

    fun setData(list: List<FontData>?) {
        mData.clear()
        // A null list empties the adapter.
        list?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    /**
     * The adapter should sit on one RecyclerView at a time, since EventBus throws when a
     * subscriber that is already registered registers again.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // registered only while a RecyclerView shows this adapter
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFontDownload(event: FontDownloadEvent) {
        // Events with no fontType are dropped; the map keeps the latest percent for each type, for
        // example 42 until a later event replaces it.
        event.fontType?.let {
            mProgress[it] = event.progress
            // Every row is rebound because no position is looked up for this font type.
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(mLayoutInflater.inflate(R.layout.item_font, parent, false))
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var itemData: FontData? = null
        private val mFontNameTv: TextView = itemView.findViewById(R.id.tv_font_name)
        private val mFontStateTv: TextView = itemView.findViewById(R.id.tv_font_state)

        init {
            itemView.setOnClickListener(this)
        }

        fun bindData(data: FontData) {
            itemData = data
            mFontNameTv.text = data.name
            val progress = mProgress[data.type]
            // the last event (100) comes before the file is in place, so 100 counts as downloaded
            mFontStateTv.text = when {
                // The order of the branches decides. A selected font reads in use whatever its
                // progress. A font on the device reads downloaded. Only an absent font with a
                // progress entry shows a percent: not selected, not present and at 37 reads as
                // downloading 37.
                FontManager.isSelected(data.type) -> context.getString(R.string.font_in_use)
                FontManager.isExist(data.type) || progress == 100 -> context.getString(R.string.font_downloaded)
                progress != null -> context.getString(R.string.font_downloading, progress)
                else -> context.getString(R.string.font_download)
            }
        }

        override fun onClick(v: View?) {
            val data = itemData ?: return
            // Only a font on the device can be selected; tapping the one in use does nothing.
            if (FontManager.isExist(data.type)) {
                if (!FontManager.isSelected(data.type)) {
                    FontManager.setCurrentFont(data.type)
                    // an open reader redraws with the new font
                    EventPoster.postRecreateReadActivity()
                    notifyDataSetChanged()
                }
            } else {
                // Only the constructor is called and the instance isn't kept; progress reaches
                // this adapter only as FontDownloadEvents.
                DownloadFontService(context, data)
            }
        }
    }
}

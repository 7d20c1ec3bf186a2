/*
 * Keeps no selection state of its own. Each bind compares a row's mode with AppPrefs.getFlipStyle.
 * A tap writes AppPrefs, posts a reader-recreate event and rebinds all rows, so the checked radio
 * follows the stored mode.
 */
package com.midero.novel.page.fontsettings

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.FIlpModeBean
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster

/**
 * The page-turn modes with the current one (AppPrefs.getFlipStyle) checked; a tap makes a mode
 * the reader's.
 */
class FilpModeAdapter(val context: Activity) : RecyclerView.Adapter<FilpModeAdapter.VH>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val mData = mutableListOf<FIlpModeBean>()

    fun setData(list: List<FIlpModeBean>?) {
        mData.clear()
        // A null list empties the adapter.
        list?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(mLayoutInflater.inflate(R.layout.item_flip_mode, parent, false))
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var itemData: FIlpModeBean? = null
        private val mFlipNameTv: TextView = itemView.findViewById(R.id.tv_flip_name)
        private val mFlipRb: RadioButton = itemView.findViewById(R.id.rb_flip)

        init {
            itemView.setOnClickListener(this)
        }

        fun bindData(data: FIlpModeBean) {
            itemData = data
            mFlipNameTv.text = data.name
            // The check is worked out on every bind, so rebinding all rows after a change moves it
            // from the old mode to the new one.
            mFlipRb.isChecked = data.mode == AppPrefs.getFlipStyle()
        }

        override fun onClick(v: View?) {
            // A click before the holder's first bind does nothing.
            val data = itemData ?: return
            // Tapping the mode already in use writes nothing and posts no event.
            if (data.mode != AppPrefs.getFlipStyle()) {
                AppPrefs.setFlipStyle(data.mode)
                // an open reader is rebuilt with the new page view
                EventPoster.postRecreateReadActivity()
                // Every row is rebound because the row that was checked and the newly chosen one
                // both change.
                notifyDataSetChanged()
            }
        }
    }
}

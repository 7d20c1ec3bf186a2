/*
 * Shows the reading themes as images and rings the one whose id equals selectedTheme.
 * setSelectedTheme rebinds every row, so the ring moves at once. A tap passes the row's theme id
 * to onThemeSelected and does not change the selection itself; the owner must call
 * setSelectedTheme for the ring to move.
 */
package com.midero.novel.page.read

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.midero.novel.R
import com.midero.novel.bean.support.ReadTheme
import com.midero.novel.cache.ThemeUtils

/**
 * The row of reading themes in the reader's settings panel; the chosen one is ringed. A tap hands
 * the theme id on.
 */
class ThemeAdapter(context: Context) : RecyclerView.Adapter<ThemeAdapter.ThemeVH>() {

    private val inflater = LayoutInflater.from(context)
    private var themes: List<ReadTheme> = ArrayList()
    /**
     * -1 matches no theme until the owner sets one, so no row starts selected.
     */
    private var selectedTheme = -1

    var onThemeSelected: ((Int) -> Unit)? = null

    fun setData(list: List<ReadTheme>) {
        themes = list
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows, since both the old and the new selected row must change.
     */
    fun setSelectedTheme(theme: Int) {
        selectedTheme = theme
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = themes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeVH =
            ThemeVH(inflater.inflate(R.layout.item_read_theme_e, parent, false))

    override fun onBindViewHolder(holder: ThemeVH, position: Int) {
        holder.bind(themes[position])
    }

    inner class ThemeVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val themeIv: ImageView = itemView.findViewById(R.id.iv_theme)
        private var theme: ReadTheme? = null

        init {
            itemView.setOnClickListener {
                // A holder not yet bound ignores the tap.
                theme?.let { onThemeSelected?.invoke(it.theme) }
            }
        }

        fun bind(item: ReadTheme) {
            theme = item
            ThemeUtils.applyThemeImage(themeIv, item.theme, true)
            // The ring comes from the selected state of the item view, set on every bind because
            // holders are reused.
            itemView.isSelected = item.theme == selectedTheme
        }
    }
}

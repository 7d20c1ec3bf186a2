package com.midero.novel.page.read.transcode

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.Xpath

/**
 * The other sites a wrong chapter can be read from, in a grid of the report dialog; a tap hands
 * the chosen site on.
 */
class ReportWrongAdapter(context: Context) : RecyclerView.Adapter<ReportWrongAdapter.SiteVH>() {

    private val inflater = LayoutInflater.from(context)

    val sites = ArrayList<Xpath>()

    private var onItemClick: ((Xpath?) -> Unit)? = null

    fun setOnItemClickListener(l: (Xpath?) -> Unit) {
        onItemClick = l
    }

    override fun getItemCount(): Int = sites.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteVH =
            SiteVH(inflater.inflate(R.layout.item_report_site_e, parent, false))

    override fun onBindViewHolder(holder: SiteVH, position: Int) {
        holder.nameTv.text = "站点${position + 1}"
        holder.itemView.setOnClickListener { onItemClick?.invoke(sites[holder.adapterPosition]) }
    }

    class SiteVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTv: TextView = itemView.findViewById(R.id.tv_site_name)
    }
}

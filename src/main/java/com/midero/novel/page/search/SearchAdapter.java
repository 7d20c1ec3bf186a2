/*
 * Feeds a two-column grid of titled sections, built from hot searches and history strings, into
 * the RecyclerView passed to the constructor, which also receives the grid layout manager. Each
 * row's view type and data come from the XList sections by position, and both holders are chosen
 * and bound from those types. Item taps and the hot-title icon report to the SearchCallback
 * listener. The history-title icon instead clears stored history and drops those sections itself.
 */
package com.midero.novel.page.search;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.bean.HotSearchs;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.utils.XList;

import java.util.ArrayList;
import java.util.List;

/**
 * des: 搜索页面适配器
 */
public class SearchAdapter extends RecyclerView.Adapter {

    // holder type
    protected static final int TYPE_HOT_TITLE = 1;
    protected static final int TYPE_HOT_ITEM = 2;
    protected static final int TYPE_HISTORY_TITLE = 3;
    protected static final int TYPE_HISTORY_ITEM = 4;


    /**
     * May be null; every holder callback checks it before use, so taps do nothing until
     * setListener is called.
     */
    public SearchCallback listener;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Maps each view type to its list of rows. getItemCount, getItemViewType and bindHolder all
     * read it by flat adapter position.
     */
    private final XList sections  = new XList();

    public SearchAdapter(Context context, RecyclerView rv) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        // The hot sections start as empty lists, so the adapter has no rows until setHotSearchs
        // supplies data.
        sections.putAll(TYPE_HOT_TITLE, new ArrayList<Object>());
        sections.putAll(TYPE_HOT_ITEM, new ArrayList<Object>());

        // 标题占满两列，其余各占一列
        final GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        // Title rows span both columns and item rows take one, so items sit two per row under a
        // full-width title.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getItemViewType(position);
                switch (viewType) {
                    case TYPE_HOT_TITLE:
                    case TYPE_HISTORY_TITLE:
                        return 2;
                    case TYPE_HOT_ITEM:
                    case TYPE_HISTORY_ITEM:
                        return 1;
                    default:
                        return 1;
                }
            }
        });
        rv.setLayoutManager(mLayoutManager);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }


    /**
     * Both item types share HotItemHolder, and both title types share TitleHolder; each holder
     * uses getItemViewType to tell hot from history.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HOT_TITLE:
            case TYPE_HISTORY_TITLE:
                return new TitleHolder(inflater.inflate(R.layout.item_search_title, parent, false));
            case TYPE_HOT_ITEM:
            case TYPE_HISTORY_ITEM:
                return new HotItemHolder(inflater.inflate(R.layout.item_search, parent, false));
            default:
                return null;
        }
    }


    public void bindHolder(BaseHolder holder, int position) {
        holder.bind(sections.getItem(position), position);
    }


    @Override
    public int getItemViewType(int position) {
        return sections.getItemType(position);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    /**
     * A null or empty list removes the hot title and items entirely. Otherwise a one-element
     * placeholder section produces exactly one title row before the items.
     */
    public void setHotSearchs(List<HotSearchs.HotSearch> datas) {
        if (datas == null || datas.size() == 0) {
            // removeTab
            sections.remove(TYPE_HOT_TITLE);
            sections.remove(TYPE_HOT_ITEM);
        } else {
            ArrayList<Object> titleSection = new ArrayList<>();
            titleSection.add(new Object());
            sections.putAll(TYPE_HOT_TITLE, titleSection);
            sections.putAll(TYPE_HOT_ITEM, datas);

        }
        notifyDataSetChanged();
    }

    /**
     * Works the same way as setHotSearchs, for history keywords, which are plain strings.
     */
    public void setHistory(List<String> datas) {
        if (datas == null || datas.size() == 0) {
            // removeTab
            sections.remove(TYPE_HISTORY_TITLE);
            sections.remove(TYPE_HISTORY_ITEM);
        } else {
            ArrayList<Object> titleSection = new ArrayList<>();
            titleSection.add(new Object());
            sections.putAll(TYPE_HISTORY_TITLE, titleSection);
            sections.putAll(TYPE_HISTORY_ITEM, datas);

        }
        notifyDataSetChanged();
    }

    public void setListener(SearchCallback listener) {
        this.listener = listener;
    }

    abstract class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);

        }

        abstract void bind(Object data, int position);
    }

    class HotItemHolder extends BaseHolder implements View.OnClickListener {
        TextView titleView;
        TextView heatView;
        Object item;

        public HotItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_search);
            heatView = (TextView) itemView.findViewById(R.id.tv_heat);
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(Object data, int position) {
            // A null row leaves the holder's earlier item and text in place.
            if (data == null) return;
            item = data;
            if (getItemViewType() == TYPE_HOT_ITEM) {
                // Positions 1 to 3 get their own heat backgrounds, and every other position gets
                // the default. The number shown is the adapter position itself, not an index
                // within the hot list.
                if (position == 1) {
                    heatView.setBackgroundResource(R.drawable.bg_heaticon1);
                } else if (position == 2) {
                    heatView.setBackgroundResource(R.drawable.bg_heaticon2);
                } else if (position == 3) {
                    heatView.setBackgroundResource(R.drawable.bg_heaticon3);
                } else {
                    heatView.setBackgroundResource(R.drawable.bg_heaticon);
                }
                heatView.setVisibility(View.VISIBLE);
                heatView.setText(position + "");
                HotSearchs.HotSearch hot = (HotSearchs.HotSearch) item;
                titleView.setText(hot.book_name);
            } else {
                heatView.setVisibility(View.GONE);
                // History rows hold their keyword as a plain string.
                titleView.setText(item.toString());
            }
        }

        @Override
        public void onClick(View v) {
            String keyword;
            // Hot rows search by book name, and history rows search by their string.
            if (item instanceof HotSearchs.HotSearch)
                keyword = ((HotSearchs.HotSearch) item).book_name;
            else
                keyword = item.toString();

            if (listener != null)
                listener.performSearch(keyword);
        }
    }

    class TitleHolder extends BaseHolder implements View.OnClickListener {
        TextView titleView;
        ImageView iconView;

        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_search_item_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_search_item_title);
            iconView.setOnClickListener(this);
        }

        @Override
        void bind(Object data, int position) {
            // The placeholder data is ignored; the title text and icon depend only on the view
            // type.
            if (getItemViewType() == TYPE_HOT_TITLE) {
                iconView.setImageResource(R.drawable.ic_refresh);
                titleView.setText("热门搜索");
            } else if(getItemViewType() == TYPE_HISTORY_TITLE){
                iconView.setImageResource(R.drawable.delete);
                titleView.setText("历史记录");
            }
        }

        @Override
        public void onClick(View v) {
            if (getItemViewType() == TYPE_HOT_TITLE) {
                if (listener != null)
                    listener.refreshHotSearch();
            } else if(getItemViewType() == TYPE_HISTORY_TITLE){
                // Clears stored history and removes both history sections here without telling the
                // listener, so the activity's history tags are not rebuilt by this path.
                AppPrefs.clearSearchHistory();
                sections.remove(TYPE_HISTORY_TITLE);
                sections.remove(TYPE_HISTORY_ITEM);
                notifyDataSetChanged();
            }

        }

    }
}

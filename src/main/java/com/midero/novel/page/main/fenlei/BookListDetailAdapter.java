/*
 * Shows categories as a grid in which each top category's name spans a whole row and its
 * subcategories follow, one column each. setData flattens the category tree into a single list of
 * rows. getItemViewType tells titles from cells by their class, and the GridLayoutManager set up
 * in the constructor asks the same method how wide each row is. A cell keeps its subcategory so
 * that a click can open TagActivity with its id and name.
 */
package com.midero.novel.page.main.fenlei;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.midero.novel.R;
import com.midero.novel.bean.NovelCategorys;
import com.midero.novel.page.tag.TagActivity;
import com.midero.novel.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The category list: each top category (男生, 女生) as a title row over its subcategories, three
 * to a row with a cover; a subcategory opens its books.
 */
public class BookListDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Width of the grid in columns. A title row takes all of it.
     */
    private static final int SPAN_COUNT = 3;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CATE = 1;

    private final Context context;
    /** Flat rows: a NovelCategory is a title, a SubNovelCategory a cell. */
    private final List<Object> rows = new ArrayList<>();

    public BookListDetailAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        // The constructor sets the RecyclerView's layout manager itself, because the span rule
        // depends on this adapter's row types.
        GridLayoutManager layoutManager = new GridLayoutManager(context, SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: 男生 with 4 subcategories and then 女生 with 2 gives a title line, a line
                // of 3 cells, a line of 1 cell, a title line and a line of 2 cells, since a
                // full-width title cannot share a line.
                return getItemViewType(position) == TYPE_TITLE ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setData(List<NovelCategorys.NovelCategory> categories) {
        rows.clear();
        // A null list clears the grid. A category without children adds only its title.
        if (categories != null) {
            for (NovelCategorys.NovelCategory category : categories) {
                rows.add(category);
                if (category.child != null) {
                    rows.addAll(category.child);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's class decides its type, so rows hold only the two category classes.
        return rows.get(position) instanceof NovelCategorys.NovelCategory ? TYPE_TITLE : TYPE_CATE;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_TITLE) {
            return new TitleVH(inflater.inflate(R.layout.item_fenlei_title, parent, false));
        }
        return new CateVH(inflater.inflate(R.layout.item_fenlei_cate, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // The holder type and the row type both come from getItemViewType, so the casts below
        // match.
        if (holder instanceof TitleVH) {
            ((TitleVH) holder).titleTv.setText(((NovelCategorys.NovelCategory) row).name);
        } else {
            ((CateVH) holder).bind((NovelCategorys.SubNovelCategory) row);
        }
    }

    static class TitleVH extends RecyclerView.ViewHolder {
        final TextView titleTv;

        TitleVH(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.mFenleiTitleTv);
        }
    }

    /**
     * Not static, so onClick can reach the adapter's context.
     */
    class CateVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameTv;
        final SimpleDraweeView coverIv;
        /**
         * Set in bind and read on click. It is null until the first bind.
         */
        NovelCategorys.SubNovelCategory cate;

        CateVH(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.mFenleiCateNameTv);
            coverIv = itemView.findViewById(R.id.mFenleiCateCoverIv);
            itemView.setOnClickListener(this);
        }

        void bind(NovelCategorys.SubNovelCategory cate) {
            this.cate = cate;
            nameTv.setText(cate.name);
            // Only the first cover is shown. A null or empty cover list passes null to the loader.
            ImageLoaderHelper.INSTANCE.load(coverIv, cate.cover != null && !cate.cover.isEmpty() ? cate.cover.get(0) : null);
        }

        @Override
        public void onClick(View v) {
            if (cate != null) {
                // The adapter's context must be an Activity for this cast.
                TagActivity.start((Activity) context, cate.id, cate.name);
            }
        }
    }
}

/*
 * A RecyclerView adapter that keeps its own copy of the chapter list and a separately set book.
 * Each row holder remembers the chapter it last bound, and a click passes the book and that
 * chapter's index to ReadActivity.start. setCatalogs fills the rows and setBook enables the
 * clicks, and the two may come in either order.
 */
package com.midero.novel.page.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.page.read.ReadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog in the detail page's drawer: one row a chapter, VIP chapters not yet bought marked;
 * tapping a row opens the reader at that chapter once the book is loaded.
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ChapterHolder> {

    private final Context context;
    /**
     * Filled by copying in setCatalogs, so later changes to the caller's list don't reach the rows
     * until setCatalogs runs again; a null list leaves it empty.
     */
    private final List<BookCatalogs.BookCatalog> chapters = new ArrayList<>();
    private Books.Book book;

    public CatalogAdapter(Context context) {
        this.context = context;
    }

    public void setBook(Books.Book book) {
        this.book = book;
    }

    public void setCatalogs(List<BookCatalogs.BookCatalog> list) {
        chapters.clear();
        if (list != null) {
            chapters.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list rather than a copy, so a caller that changes it must notify
     * the adapter itself.
     */
    public List<BookCatalogs.BookCatalog> getChapters() {
        return chapters;
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChapterHolder(LayoutInflater.from(context).inflate(R.layout.item_detail_catalog, parent, false));
    }

    @Override
    public void onBindViewHolder(ChapterHolder holder, int position) {
        holder.bind(chapters.get(position));
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    class ChapterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameText;
        private final TextView vipText;
        private BookCatalogs.BookCatalog chapter;

        ChapterHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_catalog_name);
            vipText = itemView.findViewById(R.id.tv_catalog_vip);
            // One listener is set per holder at creation; the chapter it opens comes from the
            // field that bind rewrites each time the holder is reused.
            itemView.setOnClickListener(this);
        }

        void bind(BookCatalogs.BookCatalog chapter) {
            this.chapter = chapter;
            nameText.setText(chapter.name);
            // Any chapter without read permission shows the VIP mark; GONE hides it without
            // keeping its space.
            vipText.setVisibility(chapter.hasReadPermission() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Taps that come before setBook has run are ignored instead of opening the reader
            // without a book.
            if (book == null || chapter == null) return;
            ReadActivity.start(context, book, chapter.index);
        }
    }
}

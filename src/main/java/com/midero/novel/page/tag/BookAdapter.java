/*
 * Shows a list of books in a RecyclerView, or a single placeholder row when there are none. All
 * rows live in one untyped list. getItemViewType picks the book layout for Books.Book entries and
 * the no-data layout for anything else, createHolder builds the matching holder, and bindHolder
 * hands the raw entry to that holder's bind. setBooks replaces the list and appendBooks extends
 * it; when either call leaves no books it inserts one EmptyItem so the placeholder shows, and both
 * redraw the whole list. Tapping a book row opens that book's detail page.
 */
package com.midero.novel.page.tag;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.midero.novel.R;
import com.midero.novel.bean.Books;
import com.midero.novel.commonViews.NoDataView;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends RecyclerView.Adapter {
    private static final int TYPE_BOOK = 1;
    private static final int TYPE_EMPTY = 2;


    /**
     * Holds mixed rows: Books.Book entries, or exactly one EmptyItem when a setBooks or
     * appendBooks call ends with no books. The list starts empty, so nothing is shown until the
     * first of those calls.
     */
    private final List<Object> items = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    public BookAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns BaseHolder subclasses.
        bindHolder((BaseHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * TYPE_EMPTY and any other type fall to the else branch, so even an unexpected type gets the
     * no-data holder.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_BOOK) {
            return new BookHolder(inflater.inflate(R.layout.item_book_info, parent, false));
        } else {
            return new NoDataHolder(inflater.inflate(R.layout.item_no_data, parent, false));
        }
    }

    public void bindHolder(BaseHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a book, in practice the EmptyItem, maps to TYPE_EMPTY.
        if (items.get(position) instanceof Books.Book) {
            return TYPE_BOOK;
        } else {
            return TYPE_EMPTY;
        }
    }

    /**
     * Replaces all rows. A null or empty list leaves a single EmptyItem, so getItemCount returns 1
     * and the placeholder shows; for example, setBooks(null) gives [EmptyItem].
     */
    public void setBooks(List<Books.Book> books) {
        items.clear();
        if (books != null) {
            items.addAll(books);
        }
        if (items.isEmpty()) {
            items.add(new EmptyItem());
        }
        notifyDataSetChanged();
    }

    public void appendBooks(List<Books.Book> books) {
        // Drops the placeholder before appending so it never sits among books. With [EmptyItem]
        // and 3 new books the result is [b1, b2, b3]. With [EmptyItem] and null the list is
        // emptied, and the check below puts the placeholder back.
        if (items.size() == 1) {
            if (items.get(0) instanceof EmptyItem) {
                items.clear();
            }
        }
        if (books != null) {
            items.addAll(books);
        }
        if (items.isEmpty()) {
            items.add(new EmptyItem());
        }
        notifyDataSetChanged();
    }

    class NoDataHolder extends BaseHolder {

        public NoDataHolder(View itemView) {
            super(itemView);
        }

        /**
         * Ignores the data. The cast requires the root view of item_no_data to be a NoDataView.
         */
        @Override
        void bind(Object data) {
            ((NoDataView) itemView).setText("该标签暂无数据");
        }
    }

    class BookHolder extends BaseHolder implements View.OnClickListener {
        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView authorView;
        private TextView introView;
        private TextView cateNameView;
        private TextView statusView;
        private TextView sizeView;

        /**
         * Book last bound to this holder. onClick reads its id, so it is only set once bind has
         * run with a non-null entry.
         */
        private Books.Book book;

        public BookHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.iv_book_icon);
            titleView = view.findViewById(R.id.tv_book_title);
            authorView = view.findViewById(R.id.tv_book_author);
            introView = view.findViewById(R.id.tv_book_intro);
            cateNameView = view.findViewById(R.id.tv_book_cate_name);
            statusView = view.findViewById(R.id.tv_book_status);
            sizeView = view.findViewById(R.id.tv_book_size);

            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        @Override
        void bind(Object data) {
            // A null entry leaves the views showing whatever this holder displayed last.
            if (data == null) {
                return;
            }
            book = (Books.Book) data;
            ImageLoaderHelper.INSTANCE.load(coverView, book.cover);
            titleView.setText(book.book_name);
            authorView.setText(book.author);
            introView.setText(book.intro);
            // The size is shown as the raw number followed by a fixed unit suffix.
            sizeView.setText(book.size + "万");
            cateNameView.setText(book.cate_name);
            // INVISIBLE rather than GONE keeps the space of the category slot, so rows without a
            // category keep the same layout.
            if (TextUtils.isEmpty(book.cate_name)) {
                cateNameView.setVisibility(View.INVISIBLE);
            } else {
                cateNameView.setVisibility(View.VISIBLE);
            }
            // Status 0 picks the first label; every other value, including 1, picks the second.
            if (book.status == 0) {
                statusView.setText("连载");
            } else {
                statusView.setText("完结");
            }
        }

        @Override
        public void onClick(View v) {
            // The cast requires the adapter to have been built with an Activity context, as
            // TagActivity does.
            BookDetailActivity.start((Activity) context, book.book_id);
        }
    }

    /**
     * Common base so the adapter can bind any row through one abstract bind(Object) without
     * knowing the row's type.
     */
    abstract class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View view) {
            super(view);

        }

        abstract void bind(Object data);
    }

    // Placeholder item shown when there are no books
    class EmptyItem {
    }
}

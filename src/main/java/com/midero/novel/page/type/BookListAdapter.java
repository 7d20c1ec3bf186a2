/*
 * Backs a RecyclerView of books: items holds Books.Book entries, or a single EmptyItem placeholder
 * when there are none, and getItemViewType maps each entry to a book row or a no-data row.
 * setBooks replaces the list and appendBooks extends it, and both end with notifyDataSetChanged so
 * every row is rebound. Each holder's bind receives the raw list entry, and tapping a book row
 * opens that book's detail page.
 */
package com.midero.novel.page.type;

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

/**
 * 书籍列表适配器
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BaseViewHolder> {
    /**
     * Holds Books.Book and EmptyItem objects. After setBooks or appendBooks it is never empty,
     * because an EmptyItem is added whenever no books remain.
     */
    private final List<Object> items = new ArrayList<>();
    private static final int TYPE_BOOK = 1;
    private static final int TYPE_EMPTY = 2;
    private Context context;
    /**
     * Created once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater inflater;

    public BookListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_BOOK gets the no-data row, matching getItemViewType, which
        // returns TYPE_EMPTY for every non-book entry.
        if (viewType == TYPE_BOOK) {
            return new BookViewHolder(inflater.inflate(R.layout.item_book_info, parent, false));
        } else {
            return new NoDataViewHolder(inflater.inflate(R.layout.item_no_data, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // getItemViewType chose the holder type from this same entry, so each holder's bind gets
        // the kind of object it casts to.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Books.Book) {
            return TYPE_BOOK;
        } else {
            return TYPE_EMPTY;
        }
    }

    /**
     * 设置书籍
     */
    public void setBooks(List<Books.Book> books) {
        // Replaces everything. A null or empty list leaves only the EmptyItem, so the RecyclerView
        // shows one no-data row instead of a blank area.
        items.clear();
        if (books != null) {
            items.addAll(books);
        }
        if (items.isEmpty()) {
            items.add(new EmptyItem());//使当前列表数量大于0即可显示无数据提醒
        }
        notifyDataSetChanged();
    }

    /**
     * 追加书籍
     */
    public void appendBooks(List<Books.Book> books) {
        // Drops the placeholder before appending, so [EmptyItem] plus three books becomes three
        // book rows. Appending null or an empty list to it clears the list and then re-adds the
        // placeholder.
        if (items.size() == 1 && items.get(0) instanceof EmptyItem) {
            items.clear();
        }
        if (books != null) {
            items.addAll(books);
        }
        if (items.isEmpty()) {
            items.add(new EmptyItem());
        }
        notifyDataSetChanged();
    }

    /**
     * Common holder type, so onBindViewHolder can pass any entry without knowing which kind of row
     * it is.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(Object obj);
    }

    
    class BookViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView titleView, authorView, introView, categoryView, statusView;
        private SimpleDraweeView coverView;
        /**
         * Last bound book, kept so onClick knows which id to open.
         */
        private Books.Book book;

        public BookViewHolder(View itemView) {
            super(itemView);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.iv_book_icon);
            titleView = (TextView) itemView.findViewById(R.id.tv_book_title);
            authorView = (TextView) itemView.findViewById(R.id.tv_book_author);
            introView = (TextView) itemView.findViewById(R.id.tv_book_intro);
            categoryView = (TextView) itemView.findViewById(R.id.tv_book_cate_name);
            statusView = (TextView) itemView.findViewById(R.id.tv_book_status);
            // The whole row is clickable, and the holder itself handles the tap.
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(Object obj) {
            if (null == obj) {
                return;
            }
            this.book = (Books.Book) obj;
            ImageLoaderHelper.INSTANCE.load(coverView, book.cover);
            titleView.setText(book.book_name);
            authorView.setText(book.author);
            introView.setText(book.intro);
            categoryView.setText(book.cate_name);
            // INVISIBLE rather than GONE keeps the category label's space, so the row layout does
            // not shift when a book has no category.
            if (TextUtils.isEmpty(book.cate_name)) {
                categoryView.setVisibility(View.INVISIBLE);
            } else {
                categoryView.setVisibility(View.VISIBLE);
            }

            // Status 0 shows as serialized (连载); every other value shows as finished (完结).
            if (book.status == 0) {
                statusView.setText("连载");
            } else {
                statusView.setText("完结");
            }
        }

        @Override
        public void onClick(View v) {
            // The context passed to the constructor must be an Activity, or this cast throws.
            BookDetailActivity.start((Activity) context, book.book_id);
        }
    }

    class NoDataViewHolder extends BaseViewHolder {

        /**
         * The root view of the item_no_data layout must be a NoDataView, because bind casts
         * itemView to it.
         */
        public NoDataViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(Object obj) {
            ((NoDataView) itemView).setText("该标签暂无数据");
        }
    }

    /**
     * Carries no data. Only its type matters, because getItemViewType treats any non-book entry as
     * the no-data row.
     */
    class EmptyItem {//书籍列表为空时"无数据"项
    }
}

/*
 * Backs a bookshelf RecyclerView whose position 0 is a reading-time header and whose other
 * positions show the entries of `books`, which always ends with an AddBookItem placeholder tile.
 * Adapter position p above zero maps to books[p - 1], so getItemCount adds one for the header and
 * getBookCount subtracts one for the placeholder. A shared selectMode flag and selectedBooks list
 * drive multi-select: both book holders read them while binding, change them on click and long
 * click, and report counts to an optional SelectionListener. Opening a book plays a cover
 * animation over the activity's decor view before starting ReadActivity, and closeBook finds the
 * visible cover again to play the closing animation. Header wave visibility flows from
 * setWaveVisibility through a ProgressListener that the header registers when bound.
 */
package com.midero.novel.page.main.shujia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.midero.novel.R;
import com.midero.novel.api.NovelApi;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.manager.UserManager;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.ReadtimelenResp;
import com.midero.novel.bean.WeektaskState;
import com.midero.novel.bean.support.ChangeTabEvent;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.commonViews.WaveView;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.main.shujia.anim.BookAnimView;
import com.midero.novel.page.read.ReadActivity;
import com.midero.novel.page.readtimeweek.ReadTimeActivity;
import com.midero.novel.utils.ImageLoaderHelper;
import com.midero.novel.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

//书架适配器
public class BookshelfAdapter extends RecyclerView.Adapter {
    /**
     * View type for adapter position 0; every other position reports 2 and gets a grid or list
     * holder depending on the shelf mode preference.
     */
    private static final int TYPE_TOP = 1;//顶部显示布局
    /**
     * Shelf entries in display order; the constructor seeds one AddBookItem and setBooks keeps
     * that object last, so code here treats index size - 1 as the placeholder.
     */
    private final List<Books.Book> books = new ArrayList<>();
    /**
     * When true, book taps toggle membership in selectedBooks instead of opening the book, and
     * cards bind flat with a selection icon.
     */
    public boolean selectMode = false;
    /**
     * Last value passed to setWaveVisibility; a header holder created later starts from this
     * value.
     */
    public int waveVisibility = 0;
    /**
     * Books currently ticked in select mode, looked up with List.contains and remove, so matching
     * relies on Books.Book equality.
     */
    private final List<Books.Book> selectedBooks = new ArrayList<>();
    private Context context;
    /**
     * One animator instance serves both openBook and closeBook.
     */
    private BookAnimView bookAnimView;
    /**
     * Loaded once from the ticket.ttf asset and applied to the header's reading-time number.
     */
    private Typeface typeface;
    /**
     * Kept beyond layout setup because closeBook scans its attached children and openBook's
     * callback may scroll it.
     */
    private RecyclerView recyclerView;
    /**
     * Set by the most recently bound ReadTimeViewHolder; null until the header is first bound, in
     * which case setWaveVisibility only stores the value.
     */
    private ProgressListener progressListener = null;
    private SelectionListener selectionListener;

    /**
     * The context must be an Activity because openBook and the header click cast it; the
     * constructor also installs the layout manager on the given RecyclerView.
     */
    public BookshelfAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        bookAnimView = new BookAnimView(this.context);
        // Seeds the placeholder so the shelf shows the add tile even before setBooks is called.
        books.add(new AddBookItem());
        setupLayoutManager();
        typeface = Typeface.createFromAsset(this.context.getAssets(), "ticket.ttf");
    }

    /**
     * Builds a three-column grid where the header always spans the full width; in list mode each
     * book also spans all three columns, one per row, and in grid mode each takes one column,
     * three per row. The mode is read once here and captured by the lookup, so a mode change needs
     * another call to this method.
     */
    public void setupLayoutManager() {
        final String layoutMode = AppPrefs.getShelfMode();
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example in grid mode: position 0 spans 3, and positions 1, 2 and 3 span 1 each
                // and share the first book row.
                if (position == 0) {
                    return 3;
                }
                if (!layoutMode.equals("grid")) {
                    return 3;
                }

                return 1;

            }

        });

        recyclerView.setLayoutManager(manager);
    }

    /**
     * Enters select mode with nothing ticked and rebinds every card; unlike a long press it does
     * not notify the SelectionListener.
     */
    public void enableSelectMode() {
        selectMode = true;
        notifyDataSetChanged();
    }

    /**
     * Stores the value for headers created later and pushes it at once to the registered header,
     * if any.
     */
    public void setWaveVisibility(int waveVisibility) {
        this.waveVisibility = waveVisibility;
        if (this.progressListener == null) return;
        this.progressListener.onProgress(waveVisibility);
    }

    /**
     * Runs the open animation over the activity's decor view, starting from the tapped cover, and
     * does the follow-up work in the callback handed to BookAnimView.
     */
    private void openBook(final Books.Book item, View view) {
        if (item == null) return;

        bookAnimView.openBook((ViewGroup) ((Activity) context).getWindow().getDecorView(), view, new Function0() {
            @Override
            public Object invoke() {
                // Inside the callback the reader is started first and the bookkeeping follows.
                ReadActivity.start(context, item);
                try {
                    // A recommended book is added to BookDownloadStore if absent and dropped from
                    // the saved recommendation list, matched by book_id through intValue so two
                    // distinct boxed ids with the same value still match.
                    if (item instanceof Books.ShuJiaRecommendBook) {
                        if (!BookDownloadStore.INSTANCE.contains(item.book_id))
                            BookDownloadStore.INSTANCE.add(item);
                        List<Books.ShuJiaRecommendBook> shuJiaRecommendBooks = AppPrefs.getShuJiaRecommend();
                        Books.ShuJiaRecommendBook openedBook = null;
                        for (Books.ShuJiaRecommendBook recommendBook : shuJiaRecommendBooks) {
                            if (recommendBook.book_id.intValue() == item.book_id.intValue()) {
                                openedBook = recommendBook;
                                break;
                            }
                        }

                        if (openedBook != null) {
                            shuJiaRecommendBooks.remove(openedBook);
                            AppPrefs.saveShuJiaRecommend(shuJiaRecommendBooks);
                        }
                    }

                } catch (Exception e) {
                    // Failures in the recommendation bookkeeping are only printed, so markOpened
                    // and the refresh below still run.
                    e.printStackTrace();
                }

                // Marks the book opened and posts a collection-list refresh; when the saved sort
                // type is 1 the shelf also scrolls back to the header.
                BookDownloadStore.INSTANCE.markOpened(item.book_id);
                EventPoster.postRefreshCollectionList();
                if (AppPrefs.getBookSortType() == 1) recyclerView.scrollToPosition(0);
                return null;
            }
        });
    }

    /**
     * Plays the closing animation onto the cover of the given book only if its card is attached to
     * the RecyclerView; a book scrolled out of view yields null and no animation runs. The lookup
     * is moved to the Android main thread before touching views.
     */
    public void closeBook(int bookId) {
        Observable.just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Object, View>() {
                    @Override
                    public View call(Object o) {
                        // Only attached children are searched, and the header's ReadTimeViewHolder
                        // matches neither branch, so it is skipped.
                        for (int childIndex = 0, l = recyclerView.getChildCount(); childIndex < l;
                             childIndex++) {
                            View childAt = recyclerView.getChildAt(childIndex);
                            RecyclerView.ViewHolder baseViewHolder = recyclerView.getChildViewHolder(childAt);
                            if (baseViewHolder instanceof ListBookViewHolder) {
                                // book_id is unboxed here and compared numerically with bookId.
                                if (bookId == ((ListBookViewHolder) baseViewHolder).book.book_id)
                                    return ((ListBookViewHolder) baseViewHolder).coverView;
                            } else if (baseViewHolder instanceof GridBookViewHolder) {
                                if (bookId == ((GridBookViewHolder) baseViewHolder).book.book_id)
                                    return ((GridBookViewHolder) baseViewHolder).coverView;
                            }
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmptyResultSubscriber<View>() {
                    @Override
                    public void onSuccess(View view) {
                        if (view != null) bookAnimView.closeBook(view);
                    }
                });
    }

    /**
     * Chooses the header holder by view type, and otherwise by the shelf mode read at creation
     * time, since grid and list holders share view type 2.
     */
    public BookViewHolder createHolder(ViewGroup parent, int viewType) {
        final String mode = AppPrefs.getShelfMode();

        if (viewType == TYPE_TOP) {
            return new ReadTimeViewHolder(LayoutInflater.from(this.context)
                    .inflate(R.layout.item_topview, parent, false));
        } else if (!mode.equals("grid")) {
            return new ListBookViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_shujia_list, parent, false));
        } else {
            return new GridBookViewHolder(LayoutInflater
                    .from(this.context)
                    .inflate(R.layout.item_shujia, parent, false));
        }
    }

    public void bindHolder(BookViewHolder holder, int position) {
        // The header ignores the book argument, so it gets null; book positions shift down by one,
        // e.g. position 1 binds books.get(0).
        if (position == 0) {
            holder.bind(null);
        } else {
            holder.bind(books.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_TOP;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BookViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header; the placeholder is already counted in books.
        return books.size() + 1;
    }

    /**
     * Leaves select mode without redrawing; setBooks and exitSelectMode call notifyDataSetChanged
     * themselves afterwards.
     */
    protected void clearSelection() {
        selectedBooks.clear();
        selectMode = false;
    }

    /**
     * Replaces the books while keeping the existing AddBookItem as the last element, and a null
     * list leaves only the placeholder. The cast needs the last element to be an AddBookItem and
     * throws ClassCastException otherwise. Any selection is dropped and select mode ends.
     */
    public void setBooks(List<Books.Book> list) {
        clearSelection();
        AddBookItem addItem = (AddBookItem) books.get(books.size() - 1);
        books.clear();

        if (list != null) {
            books.addAll(list);
        }

        books.add(addItem);
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Copies every entry and then drops the last, which is the placeholder, so the placeholder is
     * never selected.
     */
    public void selectAll() {
        selectedBooks.clear();
        selectedBooks.addAll(books);
        selectedBooks.remove(selectedBooks.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Clears the ticks but stays in select mode; the listener is not told the new count.
     */
    public void deselectAll() {
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    /**
     * Checks every entry except the trailing placeholder: with books = [A, B, add] the size is 3
     * and i runs over 0 and 1. A shelf holding only the placeholder counts as all selected.
     */
    public boolean isAllSelected() {
        int size = books.size();

        for (int i = 0; i <= size - 1 - 1; i++) {
            if (!selectedBooks.contains(books.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Excludes the trailing placeholder, so an empty shelf returns 0.
     */
    public int getBookCount() {
        return books.size() - 1;
    }

    /**
     * Removes the selected books from the shelf and from BookDownloadStore by equality; it neither
     * clears selectedBooks nor notifies the adapter, so the list on screen changes only after a
     * later refresh such as exitSelectMode.
     */
    public void deleteSelected() {
        for (Books.Book b : selectedBooks) {
            books.remove(b);
        }
        // The store receives a new ArrayList, so whatever it does to that list leaves
        // selectedBooks unchanged.
        BookDownloadStore.INSTANCE.removeAll(new ArrayList(selectedBooks));

    }

    /**
     * Drops the selection and rebinds every card so the icons disappear and the raised elevation
     * returns.
     */
    public void exitSelectMode() {
        clearSelection();
        notifyDataSetChanged();
    }

    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Receives the selection count after each change, plus a separate signal when a long press
     * enters select mode.
     */
    public interface SelectionListener {
        void onSelectionChanged(int count);

        void onSelectionModeEntered();
    }

    /**
     * Used by the header holder to follow setWaveVisibility updates.
     */
    interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Marker type for the trailing add tile; holders detect it with instanceof and show the add
     * drawable instead of book data.
     */
    class AddBookItem extends Books.Book {
    }

    /**
     * Base for both book holders and the header; each subclass handles its own clicks and renders
     * the entry passed to bind, which is null for the header.
     */
    abstract class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public BookViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(Books.Book b);
    }

    /**
     * Card for grid mode: cover, title, progress and update badges, plus a selection icon while
     * select mode is on.
     */
    class GridBookViewHolder extends BookViewHolder {
        /**
         * Entry last bound here; closeBook reads it to find the cover for a book id.
         */
        private Books.Book book;
        private SimpleDraweeView coverView;
        private ImageView selectedIcon;
        private ImageView recommendFlag;
        private TextView titleView;
        private TextView scheduleView;
        private TextView messageView;
        private TextView hasUpView;
        private CardView cardView;

        public GridBookViewHolder(View itemView) {
            super(itemView);

            coverView = (SimpleDraweeView) itemView.findViewById(R.id.draweeview);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_selected);
            recommendFlag = (ImageView) itemView.findViewById(R.id.mRecommendFlagView);
            titleView = (TextView) itemView.findViewById(R.id.tv_book_title);
            scheduleView = (TextView) itemView.findViewById(R.id.tv_book_schedule);
            messageView = (TextView) itemView.findViewById(R.id.message);
            cardView = (CardView) itemView.findViewById(R.id.mCardContainer);
            hasUpView = (TextView) itemView.findViewById(R.id.tv_hasup);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        void bind(Books.Book b) {
            // A null argument keeps the previous binding.
            if (b == null) return;
            this.book = b;

            // Visibility is set on both branches because a recycled holder keeps the previous
            // book's state.
            if (this.book instanceof Books.ShuJiaRecommendBook)
                recommendFlag.setVisibility(View.VISIBLE);
            else
                recommendFlag.setVisibility(View.GONE);

            // The placeholder clears every text, badge and icon left by a recycled book card.
            if (this.book instanceof AddBookItem) {
                coverView.setImageResource(R.drawable.add_book_flag);
                titleView.setText("");
                scheduleView.setText("");
                messageView.setVisibility(View.GONE);
                hasUpView.setVisibility(View.GONE);
                clearIcon();
            } else {
                ImageLoaderHelper.INSTANCE.load(coverView, this.book.cover);
                titleView.setText(this.book.book_name);
                int[] readInfo = ReadSettings.getInstance().getReadPosition(this.book.book_id);
                // Progress is scaled by 10000 with integer division, then divided by 100f to keep
                // two decimals: readInfo[0] = 37 and last_index = 150 give 370000 / 150 = 2466,
                // then 24.66. A last_index of 0 yields 0 instead of dividing by zero.
                float readPercent = this.book.last_index == 0 ? 0 : (((readInfo[0] * 10000 / this.book.last_index)) / 100f);

                // A zero in readInfo[2] shows the unread label; otherwise a percentage appears
                // only when last_index exceeds 10, and shorter books show no progress text.
                if (readInfo[2] == 0)
                    scheduleView.setText("未读");
                else
                    if (this.book.last_index > 10) {
                        scheduleView.setText("已读" + readPercent + "%");
                    } else {
                        scheduleView.setText("");
                    }
                int has_new = this.book.has_new;

                // Both update badges appear only when has_new is non-zero and status is not 1.
                if (has_new == 0) {
                    hasUpView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                } else {
                    if (this.book.status != 1) {
                        hasUpView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.VISIBLE);
                    } else {
                        hasUpView.setVisibility(View.GONE);
                        messageView.setVisibility(View.GONE);
                    }
                }

                // Outside select mode cards are raised by 6 dp with no icon; in select mode they
                // lie flat with a ticked or unticked icon according to selectedBooks.
                if (!selectMode) {
                    cardView.setCardElevation(ScreenUtils.dpToPx(6.0F));
                    clearIcon();
                } else {
                    cardView.setCardElevation(0);
                    if (selectedBooks.contains(this.book)) {
                        showSelectedIcon();
                    } else {
                        showUnselectedIcon();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks before the first bind are ignored.
            if (book == null) return;
            if (book instanceof AddBookItem) {
                // The add tile posts a ChangeTabEvent for TAB_SHUCHENG on the default EventBus,
                // but does nothing in select mode.
                if (!selectMode) EventBus.getDefault().post(new ChangeTabEvent(ChangeTabEvent.TAB_SHUCHENG));
            } else {
                // In select mode a tap toggles the book, reports the new count and rebinds only
                // this card; otherwise it opens the book, animating from this card's cover.
                if (selectMode) {
                    if (selectedBooks.contains(book)) {
                        selectedBooks.remove(book);
                    } else {
                        selectedBooks.add(book);
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedBooks.size());
                    }

                    notifyItemChanged(getAdapterPosition());
                } else
                    openBook(book, coverView);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long press does nothing on the add tile or an unbound card.
            if (book == null || book instanceof AddBookItem) return false;
            // Entering select mode ticks the pressed book, rebinds every card so all show
            // selection icons, then reports entry and the count. Once already in select mode the
            // press returns false, leaving it unconsumed, so Android still delivers the click on
            // release, which toggles the book.
            if (!selectMode) {
                selectMode = true;
                selectedBooks.add(book);
                notifyDataSetChanged();

                if (selectionListener != null) selectionListener.onSelectionModeEntered();
                if (selectionListener != null) selectionListener.onSelectionChanged(selectedBooks.size());
                return true;
            }

            return false;
        }

        void showSelectedIcon() {
            selectedIcon.setImageResource(R.drawable.sj_selected);
        }

        void showUnselectedIcon() {
            selectedIcon.setImageResource(R.drawable.sj_unselected);
        }

        void clearIcon() {
            // A null bitmap blanks the icon while the view stays in the layout.
            selectedIcon.setImageBitmap(null);
        }
    }

    /**
     * Card for list mode; works like GridBookViewHolder but shows the chapter being read, a
     * latest-chapter or author line, and a single update badge.
     */
    class ListBookViewHolder extends BookViewHolder {
        private Books.Book book;
        private SimpleDraweeView coverView;
        private ImageView selectedIcon;
        private ImageView recommendFlag;
        private TextView titleView;
        private TextView scheduleView;
        private TextView messageView;
        private TextView newChapterView;
        private CardView cardView;

        public ListBookViewHolder(View itemView) {
            super(itemView);

            coverView = (SimpleDraweeView) itemView.findViewById(R.id.draweeview);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_selected);
            recommendFlag = (ImageView) itemView.findViewById(R.id.mRecommendFlagView);
            titleView = (TextView) itemView.findViewById(R.id.tv_book_title);
            scheduleView = (TextView) itemView.findViewById(R.id.tv_book_schedule);
            messageView = (TextView) itemView.findViewById(R.id.message);
            cardView = (CardView) itemView.findViewById(R.id.mCardContainer);
            newChapterView = (TextView) itemView.findViewById(R.id.tv_book_newcharpter);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        void bind(Books.Book b) {
            if (b == null) return;
            this.book = b;

            if (this.book instanceof Books.ShuJiaRecommendBook)
                recommendFlag.setVisibility(View.VISIBLE);
            else
                recommendFlag.setVisibility(View.GONE);

            if (this.book instanceof AddBookItem) {
                coverView.setImageResource(R.drawable.add_book_flag);
                titleView.setText("");
                scheduleView.setText("");
                messageView.setVisibility(View.GONE);
                newChapterView.setText("");
                clearIcon();
            } else {
                ImageLoaderHelper.INSTANCE.load(coverView, this.book.cover);
                titleView.setText(this.book.book_name);
                int[] readInfo = ReadSettings.getInstance().getReadPosition(this.book.book_id);
                // Same two-decimal percentage as in grid mode, e.g. 37 of 150 gives 24.66.
                float readPercent = this.book.last_index == 0 ? 0 : (((readInfo[0] * 10000 / this.book.last_index)) / 100f);

                // Read books show readInfo[0] as the chapter number, with the percentage added
                // only when last_index exceeds 10.
                if (readInfo[2] == 0) scheduleView.setText("未读");
                else if (this.book.last_index > 10) {
                    scheduleView.setText("正在读:" + "第" + readInfo[0] + "章" + "  已读" + readPercent + "%");
                } else {
                   scheduleView.setText("正在读:" + "第" + readInfo[0] + "章");
                }

                // Status 1 always shows the author; other statuses show the latest chapter name
                // when last_name is set, falling back to the author.
                if (this.book.status == 1) {
                    newChapterView.setText(this.book.author);
                } else {
                    if (this.book.last_name != null)
                        newChapterView.setText("最新：" + this.book.last_name);
                    else
                        newChapterView.setText(this.book.author);
                }
                int has_new = this.book.has_new;
                // The badge is hidden first and shown only when has_new is non-zero and status is
                // not 1, so a recycled card never keeps a stale badge.
                messageView.setVisibility(View.GONE);
                if (has_new == 0){
                }else {
                    if (this.book.status != 1){
                        messageView.setVisibility(View.VISIBLE);
                    }
                }


                if (!selectMode) {
                    cardView.setCardElevation(ScreenUtils.dpToPx(6.0F));
                    clearIcon();
                } else {
                    cardView.setCardElevation(0);
                    if (selectedBooks.contains(this.book)) {
                        showSelectedIcon();
                    } else {
                        showUnselectedIcon();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (book == null) return;
            if (book instanceof AddBookItem) {
                if (!selectMode) EventBus.getDefault().post(new ChangeTabEvent(ChangeTabEvent.TAB_SHUCHENG));
            } else {
                if (selectMode) {
                    if (selectedBooks.contains(book)) {
                        selectedBooks.remove(book);
                    } else {
                        selectedBooks.add(book);
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedBooks.size());
                    }

                    notifyItemChanged(getAdapterPosition());
                } else
                    openBook(book, coverView);

            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (book == null || book instanceof AddBookItem) return false;
            if (!selectMode) {
                selectMode = true;
                selectedBooks.add(book);
                notifyDataSetChanged();

                if (selectionListener != null) selectionListener.onSelectionModeEntered();
                if (selectionListener != null) selectionListener.onSelectionChanged(selectedBooks.size());
                return true;
            }

            return false;
        }

        void showSelectedIcon() {
            selectedIcon.setImageResource(R.drawable.sj_selected);
        }

        void showUnselectedIcon() {
            selectedIcon.setImageResource(R.drawable.sj_unselected);
        }

        void clearIcon() {
            selectedIcon.setImageBitmap(null);
        }
    }

    /**
     * Header row with the reading-time number, a wave view and a top-reader icon; tapping it opens
     * the reading-time screen, or the login screen when logged out.
     */
    class ReadTimeViewHolder extends BookViewHolder {
        private ConstraintLayout readTimeLayout;
        private ImageView readTopIcon;
        private TextView readTimeText;
        private WaveView waveView;
        public ReadTimeViewHolder(View view) {
            super(view);
            readTimeLayout = (ConstraintLayout) view.findViewById(R.id.conReadTime);
            readTimeText = (TextView) view.findViewById(R.id.mReadTimeTv);
            waveView = (WaveView) view.findViewById(R.id.mWaveView);
            readTopIcon = view.findViewById(R.id.iv_img_read_top_has);
            readTimeText.setTypeface(typeface);
            // This applies the wave visibility known at creation time. Later changes arrive through the
            // listener set in bind.
            waveView.updateVisibility(waveVisibility);
            readTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UserManager.INSTANCE.isLogin()) {
                        // Passes the number currently shown, so the text must still be the integer
                        // set by bind; Integer.parseInt throws NumberFormatException for anything
                        // else.
                        ReadTimeActivity.Starter.start((Activity) context,Integer.parseInt(readTimeText.getText().toString()));
                    } else
                        LoginActivity.Companion.start((Activity) context);
                }
            });
        }

        @Override
        void bind(Books.Book b) {
            // Each bind of position 0, including every notifyDataSetChanged, issues a
            // saveReadTimeLen(0) request when logged in; nothing is requested when logged out.
            if (UserManager.INSTANCE.isLogin()) {
                NovelApi.getInstance().saveReadTimeLen(0).subscribe(new EmptyResultSubscriber<ReadtimelenResp>() {
                    @Override
                    public void onSuccess(ReadtimelenResp readtimelenResp) {
                        super.onSuccess(readtimelenResp);
                        // Shows timelen divided by 60 with integer division, e.g. 3725 becomes 62.
                        readTimeText.setText(readtimelenResp.getRows().getTimelen() / 60 + "");
                        // At 600 or more, the saved week task state is compared with the current
                        // week of the year counted with Monday as the first day; the icon changes
                        // only when the week matches and the state is true.
                        if (readtimelenResp.getRows().getTimelen() / 60 >= 600) {
                            Calendar cal = Calendar.getInstance();
                            cal.setFirstDayOfWeek(Calendar.MONDAY);
                            int week = cal.get(Calendar.WEEK_OF_YEAR);//获取周数
                            WeektaskState weektaskState= AppPrefs.getWeekTaskState();
                            if (weektaskState.getWeekdate()==week && weektaskState.getState()) {
                                readTopIcon.setImageResource(R.drawable.img_read_top_no);
                            }
                        }
                    }
                });
            }
            // Each bind re-registers the listener, so only the most recently bound header receives
            // setWaveVisibility updates.
            setProgressListener(new ProgressListener() {

                @Override
                public void onProgress(int progress) {
                    waveView.updateVisibility(progress);
                }
            });
        }

        /**
         * The holder is never registered as a listener on itemView; clicks reach the header only
         * through readTimeLayout, so these methods do nothing.
         */
        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}

package com.midero.novel.cache

import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Books
import com.midero.novel.bean.ShelfBookInfo
import com.midero.novel.bean.support.DownloadMessage
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.db.BookDao
import com.midero.novel.manager.UserManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Collections

/**
 * 书架：用户书架上的书，存于当前用户库的书架表（DB.userHelper）
 */
object BookDownloadStore {
    /**
     * Books the download service has queued and not yet finished, as told by its DownloadMessages.
     */
    private val downloadingIds: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())

    /**
     * Registers on first access of the object, so download messages posted before that are not
     * seen. It is never unregistered, since the object lives as long as the process.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * 加入书架；已在书架时只更新书籍信息。A null book is ignored.
     */
    fun add(book: Books.Book?) {
        book ?: return
        BookDao.saveOrUpdate(book)
        // Shelf list and the detail/search labels reload on this event.
        EventPoster.postRefreshCollectionList()
    }

    /**
     * Asks the database on every call; the shelf isn't cached here.
     */
    fun contains(bookId: Int): Boolean = BookDao.exists(bookId)

    fun remove(bookId: Int) {
        BookDao.remove(bookId)
        EventPoster.postRefreshCollectionList()
    }

    fun removeAll(books: List<Books.Book>?) {
        books ?: return
        // Books without an id are skipped by mapNotNull.
        BookDao.removeSome(books.mapNotNull { it.book_id })
        // Removed books also leave the saved recommendations; otherwise loadBooks would list them
        // again after the shelf books.
        AppPrefs.saveShuJiaRecommend(AppPrefs.getShuJiaRecommend().filter { it !in books })
        EventPoster.postRefreshCollectionList()
        // The sync tells the server's shelf to drop them too.
        refresh()
    }

    /**
     * 打开一本书：记为刚读过并清除更新标记。Callers post the refresh themselves.
     */
    fun markOpened(bookId: Int) {
        // read_time is in seconds, like History.read_time.
        BookDao.markRead(bookId, System.currentTimeMillis() / 1000)
    }

    /**
     * Reads the shelf on the io thread, in the order of AppPrefs.getBookSortType (2 = update time,
     * else recently read), and hands it to callback on the main thread. Saved recommendations not
     * yet on the shelf follow the shelf books.
     */
    fun loadBooks(callback: (List<Books.Book>) -> Unit) {
        // The sort type is read on the calling thread; only the database work moves to io.
        Observable.just(AppPrefs.getBookSortType())
                .observeOn(Schedulers.io())
                .map { sortType ->
                    val books = BookDao.getAll(sortType == 2).toMutableList()
                    for (recommend in AppPrefs.getShuJiaRecommend()) {
                        // contains relies on Book.equals to drop recommendations already on the
                        // shelf.
                        if (!books.contains(recommend)) books.add(recommend)
                    }
                    books
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<List<Books.Book>>() {
                    override fun onSuccess(list: List<Books.Book>?) {
                        // A null result is passed on as an empty list, so callback never sees
                        // null.
                        callback(list ?: emptyList())
                    }
                })
    }

    /**
     * Sends the shelf to the server and stores the returned latest chapter, update time and
     * has-new flag, adding the books of the server's shelf not here yet (a book that was sent and
     * removed since stays removed, and the next refresh tells the server); the shelf page reloads
     * through RefreshCollectionList when that is done.
     */
    fun refresh() {
        // Read on the calling thread; this same list is what the response is checked against
        // below.
        val books = BookDao.getAll(false)
        val info = ShelfBookInfo()
        info.data.dev_id = UserManager.getUserAlias()
        // Each book goes up with only its id and read time.
        info.data.book = books.map { book ->
            val item = ShelfBookInfo.Book.BookInfo()
            item.book_id = book.book_id
            item.read_time = book.read_time
            item
        }
        NovelApi.getInstance().submitShelf(info).subscribe(object : EmptyResultSubscriber<Books>() {
            override fun onSuccess(resp: Books?) {
                // Null rows leave the shelf unchanged and post no refresh.
                if (resp?.rows != null) {
                    BookDao.updateSome(resp.rows)
                    val sent = books.map { it.book_id }
                    // exists is checked now, not when the request was sent, so books added
                    // meanwhile are not overwritten.
                    resp.rows.filter { it.book_id !in sent && !BookDao.exists(it.book_id) }.forEach { BookDao.saveOrUpdate(it) }
                    EventPoster.postRefreshCollectionList()
                }
            }
        })
    }

    /**
     * Whether the download service has a book waiting or downloading.
     */
    fun isAnyEntryDownloading(): Boolean = downloadingIds.isNotEmpty()

    /**
     * The service posts an unfinished message when a book joins its queue and for each progress
     * step, and a finished one when it completes, fails or is cancelled.
     */
    @Subscribe
    fun onDownloadMessage(msg: DownloadMessage) {
        // A set, so repeated progress messages count a book once; the finished message clears it
        // whatever came before.
        if (msg.isFinished) downloadingIds.remove(msg.bookId) else downloadingIds.add(msg.bookId)
    }
}

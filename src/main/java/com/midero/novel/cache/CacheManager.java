/*
 * Stores book data on disk: JSON catalogs, plain-text chapters, a scan of book folders for mostly
 * downloaded books, and the size and clearing of the Fresco image disk cache. Callers use the
 * shared object from getInstance, which holds no other state, so each method works on the file
 * system directly. The catalog, scan and image-cache methods swallow or log failures and return an
 * empty result, while getTotalCacheSize declares its exceptions to the caller.
 */
package com.midero.novel.cache;

import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.midero.novel.Constant;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.support.BookCacheRecord;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.utils.FileUtils;
import com.midero.novel.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * ClassName: CacheManager
 * Description: 公共存储管理，与业务层无关
 */
public class CacheManager {
    /**
     * Created on the first getInstance call and then reused by later calls.
     */
    private static CacheManager instance;

    public static CacheManager getInstance() {
        if (null == instance) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Writes the JSON for the whole list to the book's catalog file; any exception is dropped, so
     * the caller never learns of a failed save.
     */
    public void saveCatalogs(int bookid, List<BookCatalogs.BookCatalog> catalogs) {
        try {
            FileUtils.writeFile(FileUtils.getCatalogFile(bookid).getAbsolutePath(), new Gson().toJson(catalogs), false);
        } catch (Exception e) {

        }

    }

    public List<BookCatalogs.BookCatalog> loadCatalogs(int bookid) {
        try {
            String content = FileUtils.readFile(FileUtils.getCatalogFilePath(bookid)).replaceAll("^[\\u3000\\s]+", "");
            return new Gson().fromJson(content, new TypeToken<List<BookCatalogs.BookCatalog>>() {
            }.getType());
        } catch (Exception e) {

        }
        // Reached whenever reading or parsing throws, so such a failure yields an empty list.
        return new ArrayList();
    }

    public void saveChapter(final int bookid, final int chapterid, String content) {
        // No error handling here, so any exception from FileUtils reaches the caller.
        FileUtils.writeFile(FileUtils.getChapterFile(bookid, chapterid).getAbsolutePath(), content, false);
    }

    public File getChapterFile(int bookid, int chapterid) {
        File file = FileUtils.getChapterFile(bookid, chapterid);
        // A missing file reports length 0, and a file of 10 bytes or fewer is also treated as
        // absent, so both give null.
        if (file != null && file.length() > 10) {
            return file;
        }
        return null;
    }

    /**
     * A book counts as cached when its fullest chapter folder holds more than 80% of its chapters.
     */
    @Deprecated
    public Map<String, Books.Book> getCachedBooks() {
        // Keyed by chapter-folder name, so two books whose fullest folders share a name keep only
        // the one scanned last.
        Map<String, Books.Book> cachedBooks = new HashMap<>();
        File bookFile = new File(Constant.PATH_BOOK);
        File[] bookPathFiles = bookFile.listFiles();
        if (bookPathFiles == null) {
            return cachedBooks;
        }
        if (bookPathFiles.length == 0) {
            return cachedBooks;
        }
        for (File bookPathFile : bookPathFiles) {
            String bookPath = bookPathFile.getAbsolutePath() + File.separator + "book.json";
            String content = "";
            try {
                File file = new File(bookPath);
                if (!file.exists()) {
                    continue;
                }
                content = FileUtils.readFile(bookPath);
                // A malformed book.json throws here, and the catch at the loop's end skips just
                // this book.
                Books.Book book = new Gson().fromJson(content, Books.Book.class);
                // A positive last_index keeps the divisor of the ratio below nonzero.
                if (book.last_index <= 0 || !bookPathFile.isDirectory()) {
                    continue;
                }
                File[] charterPathFiles = bookPathFile.listFiles();
                if (charterPathFiles == null) {
                    continue;
                }
                if (charterPathFiles.length == 0) {
                    continue;
                }
                String maxCharterPath = "";
                int maxCharterPathCount = 0;
                for (File charterPathFile : charterPathFiles) {
                    if (!charterPathFile.isDirectory()) {
                        continue;
                    }
                    File[] charters = charterPathFile.listFiles();
                    if (charters == null) {
                        continue;
                    }
                    if (charters.length == 0) {
                        continue;
                    }
                    // Each folder counts its entries minus one; the strict comparison keeps the
                    // first folder on a tie. Example: 51 and 83 entries give 50 and 82, and the
                    // second wins.
                    if (charters.length - 1 > maxCharterPathCount) {
                        maxCharterPathCount = charters.length - 1;
                        maxCharterPath = charterPathFile.getName();
                    }
                }
                if (!TextUtils.isEmpty(maxCharterPath)) {
                    // Example: last_index 100 with a count of 81 gives 0.81 and the book is kept;
                    // a count of 80 gives exactly 0.8 and it is not.
                    if ((double) maxCharterPathCount / book.last_index > 0.8d) {
                        cachedBooks.put(maxCharterPath, book);
                    }
                }
            } catch (Exception e) {

            }
        }
        return cachedBooks;
    }

    /**
     * Only books with a BookCacheRecord are summed, so an unrecorded folder adds nothing.
     */
    public String getTotalCacheSize() throws Exception {
        long count = 0;
        List<BookCacheRecord> bookCacheRecordLst = BookCacheRecordManager.INSTANCE.getBookCacheInfos();
        for (BookCacheRecord bookCacheRecord : bookCacheRecordLst) {
            File dirFile = FileUtils.getBookDir(bookCacheRecord.getBookId());
            count += FileUtils.getFolderSize(dirFile.getAbsolutePath());
        }

        return FileUtils.formatFileSize(count);
    }

    public synchronized String getImageCacheSize() {
        long size = 0;
        try {
            size = Fresco.getImagePipelineFactory().getMainFileCache().getSize();
            // A negative size is clamped to zero; a thrown exception is logged and also leaves 0.
            if (size < 0) {
                size = 0;
            }
        } catch (Exception exception) {
            LogUtils.e(exception.toString());
        }
        return FileUtils.formatFileSize(size);
    }

    public synchronized void clearImageCache(final Runnable onClear) {
        try {
            // The first observeOn moves clearAll onto an io thread and the second moves the
            // callback to the main thread. The method returns once subscribed, so the clear runs
            // outside the synchronized lock.
            Observable.just(null)
                    .observeOn(Schedulers.io())
                    .doOnNext(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            Fresco.getImagePipelineFactory().getMainFileCache().clearAll();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EmptyResultSubscriber<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            // A null onClear just skips notification.
                            if (onClear != null) {
                                onClear.run();
                            }
                        }
                    });
        } catch (Exception exception) {
            LogUtils.e(exception.toString());
        }
    }
}

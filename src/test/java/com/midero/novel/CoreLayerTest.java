/*
 * Robolectric tests that pin down how the history and cache-record DAOs, bookmarks, saved read
 * positions and number shortening behave. The history, bookmark and cache-record tests first
 * delete the rows they use, so data left by other runs does not change their counts.
 */
package com.midero.novel;

import static org.junit.Assert.*;

import com.midero.novel.bean.History;
import com.midero.novel.bean.support.BookCacheRecord;
import com.midero.novel.bean.support.BookMarkBean;
import com.midero.novel.cache.BookMarkManager;
import com.midero.novel.cache.HistoryRepo;
import com.midero.novel.cache.ReadSettings;
import android.database.sqlite.SQLiteDatabase;
import com.midero.novel.db.BookCacheRecordDao;
import com.midero.novel.db.DB;
import com.midero.novel.db.HistoryDao;
import com.midero.novel.utils.NumberUtils;
import com.midero.novel.utils.PrefsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the core layer that the jobs rest on: the DAOs' queries and the prefs. */
@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {

    private static History history(int id, String name) {
        History h = new History();
        h.book_id = id;
        h.book_name = name;
        // read_time grows with the id, so a higher id is the more recently read book.
        h.read_time = id * 1000L;
        return h;
    }

    @Test
    public void historySoftDeleteHidesTheBookAndLaterSavesDoNotReviveIt() {
        HistoryDao.INSTANCE.hardDeleteAll();
        HistoryDao.INSTANCE.saveOrUpdateSome(Arrays.asList(history(1, "A"), history(2, "B")), 0);
        // getAll lists B (read_time 2000) before A (1000), newest first.
        assertEquals(Arrays.asList(2, 1), ids(HistoryDao.INSTANCE.getAll()));
        assertEquals(2, HistoryDao.INSTANCE.getNew().size());

        HistoryDao.INSTANCE.softDelete(1);
        // Saving id 1 again after its soft delete neither returns it to getAll nor renames it:
        // getDeleted still holds "A".
        HistoryDao.INSTANCE.saveOrUpdateSome(Arrays.asList(history(1, "A2")), 0);
        assertEquals(Arrays.asList(2), ids(HistoryDao.INSTANCE.getAll()));
        assertEquals(Arrays.asList(1), ids(HistoryDao.INSTANCE.getDeleted()));
        assertEquals("A", HistoryDao.INSTANCE.getDeleted().get(0).book_name);

        // softDeleteAll through the repo hides the remaining book B too.
        HistoryRepo.INSTANCE.softDeleteAll();
        assertTrue(HistoryDao.INSTANCE.getAll().isEmpty());
    }

    private static List<Integer> ids(List<History> list) {
        List<Integer> ids = new ArrayList<>();
        for (History h : list) ids.add(h.book_id);
        return ids;
    }

    @Test
    public void bookmarksAreFoundByBookAndText() {
        // Removes book 5's marks first, so the single mark counted below is the one saved here.
        BookMarkManager.INSTANCE.remove(5);
        BookMarkManager.INSTANCE.saveBookMark(new BookMarkBean(5, 3, "Chapter 3", 10, 90, "first words"));
        // A mark is matched by book id and text together; the same text under book 6 is not found.
        assertTrue(BookMarkManager.INSTANCE.hasBookMark(5, "first words"));
        assertFalse(BookMarkManager.INSTANCE.hasBookMark(5, "other words"));
        assertFalse(BookMarkManager.INSTANCE.hasBookMark(6, "first words"));
        List<BookMarkBean> marks = BookMarkManager.INSTANCE.getBookMarks(5);
        assertEquals(1, marks.size());
        assertEquals(3, marks.get(0).getChapter());
        assertEquals(90, marks.get(0).getEndPos());
    }

    @Test
    public void readPositionIsSavedPerBookAndStartsAtChapterOne() {
        ReadSettings settings = ReadSettings.getInstance();
        // An unsaved book reads as chapter 1 with both positions 0.
        assertArrayEquals(new int[]{1, 0, 0}, settings.getReadPosition(41));
        settings.saveReadPosition(41, 7, 120, 560);
        settings.saveReadPosition(41, 8, 0, 300);
        // The second save replaces the first rather than adding to it.
        assertArrayEquals(new int[]{8, 0, 300}, settings.getReadPosition(41));
        settings.deleteBook(41);
        // deleteBook brings the book back to the default position.
        assertArrayEquals(new int[]{1, 0, 0}, settings.getReadPosition(41));
    }

    @Test
    public void cacheRecordUpdateKeepsStoredTextWhenNewValuesAreNull() {
        SQLiteDatabase db = DB.INSTANCE.getHelper().getWritableDatabase();
        BookCacheRecordDao.INSTANCE.remove(9, db);
        BookCacheRecordDao.INSTANCE.saveOrInsert(new BookCacheRecord(9, 2, "Name", "Author", "cover", "intro", "cate", 1, null), db);
        // Null text fields in the update leave Name and the other stored text as they were, while
        // lastIndex goes from 2 to 5 and status from 1 to 2.
        BookCacheRecordDao.INSTANCE.saveOrInsert(new BookCacheRecord(9, 5, null, null, null, null, null, 2, null), db);
        BookCacheRecord record = BookCacheRecordDao.INSTANCE.getByBookId(9, db);
        assertEquals("Name", record.getBook_name());
        assertEquals(5, record.getLastIndex());
        assertEquals(2, record.getStatus());
        // The count is taken while record 9 exists, so removing it must lower the count by exactly
        // one.
        int count = BookCacheRecordDao.INSTANCE.getCacheCount(db);
        BookCacheRecordDao.INSTANCE.remove(9, db);
        assertEquals(count - 1, BookCacheRecordDao.INSTANCE.getCacheCount(db));
    }

    @Test
    public void numbersAreShortenedToWanAndYi() {
        // 万 is ten thousand and 亿 a hundred million: 110000000 gives 1.1亿, 123456 shortens to 12万
        // with no decimal, and 15000 to 1.5万; below ten thousand the digits stay, and null gives
        // an empty string.
        assertEquals("1.1亿", NumberUtils.INSTANCE.numberToString("110000000"));
        assertEquals("12万", NumberUtils.INSTANCE.numberToString("123456"));
        assertEquals("1.5万", NumberUtils.INSTANCE.numberToString("15000"));
        assertEquals("999", NumberUtils.INSTANCE.numberToString("999"));
        assertEquals("", NumberUtils.INSTANCE.numberToString(null));
    }
}

/*
 * Checks local .txt book handling at three levels. The first is BookImporter's chapter splitter
 * and charset-aware reader. The second is its addBooks import, which creates a shelf entry, a
 * catalog and chapter files. The third is LocalBookActivity's storage scan, search filter and
 * import button. Files are written under the app cache dir or the shadowed external storage root.
 * Shelf entries are looked up by name through a helper that also fails the test if a name appears
 * twice. The tests read the Integer that addBooks yields as the number of files that failed to
 * import.
 */
package com.midero.novel.page.localbook;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.midero.novel.R;
import com.midero.novel.XsApp;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.DocBean;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.db.BookDao;
import com.midero.novel.utils.BookImporter;
import com.midero.novel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Local .txt books: splitting and decoding, the import to the shelf, and the screen that finds and imports them. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookTest {

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates parent folders first so nested paths such as Books/old can be written; an
        // existing file is overwritten, which the re-import check uses.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static DocBean doc(File file) {
        // Passes an empty first argument, then the file name, absolute path, byte length and
        // formatted size.
        return new DocBean("", file.getName(), file.getAbsolutePath(), file.length(), FileUtils.formatFileSize(file.length()));
    }

    private static Books.Book shelfBook(String name) {
        // Returns null when no shelf book has the name. A second match fails the test, so a
        // re-import must update the entry rather than add one.
        Books.Book found = null;
        for (Books.Book b : BookDao.INSTANCE.getAll(false)) {
            if (name.equals(b.book_name)) {
                assertNull("one shelf entry per book", found);
                found = b;
            }
        }
        return found;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    @Test
    public void textIsSplitAtChapterHeadings() {
        // The input mixes CRLF and LF endings and starts with text before any heading. It also
        // holds an indented heading, an arabic chapter number, a 番外 heading, and an over-long line
        // that begins like a heading.
        List<Pair<String, String>> chapters = BookImporter.splitChapters(
                "作者的话\r\n\r\n  第一章 出发\r\n清晨。\r\n第2章 风起\n午后。\n\n番外 旧事\n很久以前。\n第三章节选不是标题，因为它太长了太长了太长了太长了太长了太长了太长了太长了\n");
        assertEquals(4, chapters.size());
        // Text before the first heading becomes a chapter titled 前言. Indentation is trimmed from
        // headings, and the over-long line stays body text of the last chapter.
        assertEquals(new Pair<>("前言", "作者的话"), chapters.get(0));
        assertEquals(new Pair<>("第一章 出发", "清晨。"), chapters.get(1));
        assertEquals(new Pair<>("第2章 风起", "午后。"), chapters.get(2));
        assertEquals("番外 旧事", chapters.get(3).getFirst());
        assertTrue(chapters.get(3).getSecond().startsWith("很久以前。\n第三章节选"));
    }

    @Test
    public void textWithoutHeadingsIsCutIntoParts() {
        String line = repeat("字", 99) + "\n";
        // 120 lines of 99 characters plus a newline make 12000 characters with no heading. The
        // splitter is expected to give three parts, named 第N部分 and counted from 1.
        List<Pair<String, String>> parts = BookImporter.splitChapters(repeat(line, 120));
        assertEquals(3, parts.size());
        assertEquals("第1部分", parts.get(0).getFirst());
        assertEquals("第3部分", parts.get(2).getFirst());
        // cut at line ends only
        for (Pair<String, String> part : parts) {
            // Every line still has all 99 characters, so no line was split across parts.
            for (String l : part.getSecond().split("\n")) assertEquals(99, l.length());
        }
        // Whitespace-only text yields an empty list rather than an empty part.
        assertTrue(BookImporter.splitChapters(" \n\n").isEmpty());
    }

    @Test
    public void gbkAndUtf8FilesAreBothRead() throws IOException {
        File dir = XsApp.getInstance().getCacheDir();
        String text = "第一章 山居\n竹影扫阶尘不动。";
        // The same text must come back from GBK bytes and from UTF-8 bytes, so readText has to
        // tell the two encodings apart.
        assertEquals(text, BookImporter.readText(write(new File(dir, "gbk.txt"), text.getBytes(Charset.forName("GBK")))));
        assertEquals(text, BookImporter.readText(write(new File(dir, "utf8.txt"), text.getBytes(StandardCharsets.UTF_8))));
        // The three bytes are the UTF-8 byte order mark. readText must drop it, or the result
        // would start with U+FEFF.
        byte[] bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // copyOf pads the array with zeros to the full length; arraycopy then fills the body from
        // index 3.
        byte[] withBom = Arrays.copyOf(bom, 3 + body.length);
        System.arraycopy(body, 0, withBom, 3, body.length);
        assertEquals(text, BookImporter.readText(write(new File(dir, "bom.txt"), withBom)));
    }

    @Test
    public void anImportedFileBecomesALocalBookOnTheShelf() throws IOException {
        File file = write(new File(XsApp.getInstance().getCacheDir(), "山居笔记.txt"),
                "第一章 山居\n竹影扫阶尘不动。\n第二章 月夜\n月穿潭底水无痕。\n".getBytes(Charset.forName("GBK")));
        // One file and zero failures.
        assertEquals(Integer.valueOf(0), await(BookImporter.addBooks(Collections.singletonList(doc(file)))));

        // The shelf name is the file name without its .txt extension.
        Books.Book book = shelfBook("山居笔记");
        assertNotNull(book);
        // The import must give the local book a negative id.
        assertTrue(book.book_id < 0);
        // last_index and last_name point at the final chapter, with indexes counting from 1.
        assertEquals(2, book.last_index);
        assertEquals("第二章 月夜", book.last_name);
        List<BookCatalogs.BookCatalog> catalog = CacheManager.getInstance().loadCatalogs(book.book_id);
        assertEquals(2, catalog.size());
        assertEquals(Integer.valueOf(1), catalog.get(0).index);
        assertEquals("第一章 山居", catalog.get(0).name);
        // Local chapters must be readable without a permission from the server.
        assertTrue(catalog.get(1).hasReadPermission());
        // Each chapter file holds the heading line followed by the body.
        assertEquals("第二章 月夜\n月穿潭底水无痕。", FileUtils.readFile(CacheManager.getInstance().getChapterFile(book.book_id, 2).getAbsolutePath()).trim());

        // importing it again replaces the text of the same book
        write(file, "第一章 新山居\n新的文字。\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Integer.valueOf(0), await(BookImporter.addBooks(Collections.singletonList(doc(file)))));
        Books.Book again = shelfBook("山居笔记");
        assertEquals(book.book_id, again.book_id);
        assertEquals(1, again.last_index);
        assertEquals(1, CacheManager.getInstance().loadCatalogs(book.book_id).size());
        // After the shorter re-import, chapter 2 has no file, and getChapterFile returns null for
        // it.
        assertNull(CacheManager.getInstance().getChapterFile(book.book_id, 2));
    }

    @Test
    public void filesThatCannotBeReadAreCounted() throws IOException {
        File empty = write(new File(XsApp.getInstance().getCacheDir(), "空白.txt"), "\n \n".getBytes(StandardCharsets.UTF_8));
        File missing = new File(XsApp.getInstance().getCacheDir(), "不存在.txt");
        File good = write(new File(XsApp.getInstance().getCacheDir(), "短篇.txt"), "一段文字。".getBytes(StandardCharsets.UTF_8));
        // The whitespace-only file and the missing file count as two failures. The good file still
        // imports, so one bad file does not stop the batch.
        assertEquals(Integer.valueOf(2), await(BookImporter.addBooks(Arrays.asList(doc(empty), doc(missing), doc(good)))));
        assertNotNull(shelfBook("短篇"));
        // A file with no readable text gets no shelf entry.
        assertNull(shelfBook("空白"));
    }

    @Test
    public void theScreenListsTheTextBooksOnStorageAndImportsTheChosenOne() throws Exception {
        // External storage must be reported as mounted before the screen scans it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // The novel is a heading plus 100 repeats of an 8-character sentence. The short readme,
        // the hidden folder, the Android/data path and the .jpg all hold other content or paths;
        // the expected two hits mean they are left out, while the upper-case .TXT is matched.
        byte[] novel = ("第一章 开端\n" + repeat("故事在这里展开。", 100)).getBytes(StandardCharsets.UTF_8);
        write(new File(root, "Download/剑来.txt"), novel);
        write(new File(root, "Books/old/雪中.TXT"), novel);
        write(new File(root, "Download/readme.txt"), "short".getBytes(StandardCharsets.UTF_8));
        write(new File(root, ".hidden/秘密.txt"), novel);
        write(new File(root, "Android/data/other.app/files/章节.txt"), novel);
        write(new File(root, "Download/cover.jpg"), novel);

        List<DocBean> found = LocalBookActivity.findTxtFiles(Collections.singletonList(root));
        // The order asserted is Download/剑来.txt first, then Books/old/雪中.TXT.
        assertEquals(2, found.size());
        assertEquals("剑来.txt", found.get(0).name);
        assertEquals("雪中.TXT", found.get(1).name);

        LocalBookActivity activity = Robolectric.buildActivity(LocalBookActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mLocalBookRv);
        // The screen's scan finishes asynchronously, so the test waits for both rows.
        idleUntil(() -> list.getAdapter().getItemCount() == 2);

        ((EditText) activity.findViewById(R.id.mLocalBookSearchEt)).setText("剑");
        // Typing filters the list at once, without idling.
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.mLocalBookImportBtn).performClick();
        // With nothing selected, the import button only shows this toast.
        assertEquals("请选择要导入的书籍", ShadowToast.getTextOfLatestToast());

        // Exact 1080 by 1920 specs make the list lay out and bind row 0, so the row can be clicked
        // to select the book.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.mLocalBookImportBtn).performClick();
        // The screen finishes once the import is done, and only then is the toast and shelf
        // checked.
        idleUntil(activity::isFinishing);
        assertEquals("已成功添加到书架", ShadowToast.getTextOfLatestToast());
        assertNotNull(shelfBook("剑来"));
        // Only the chosen book is imported, not every file the scan found.
        assertNull(shelfBook("雪中"));
    }
}

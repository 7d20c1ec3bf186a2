package com.midero.novel;

import static com.midero.novel.StubServerHolder.await;
import static org.junit.Assert.*;

import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.GetJingxuanResp;
import com.midero.novel.bean.ChapterWrapper;
import com.midero.novel.bean.LoginResp;
import com.midero.novel.bean.SearchResults;
import com.midero.novel.manager.UserManager;
import com.midero.novel.stub.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NovelApi as the app calls it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NovelApiTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        UserManager.INSTANCE.logout();
    }

    private LoginResp login(String mobile) {
        await(NovelApi.getInstance().getValidateCode(mobile));
        return await(NovelApi.getInstance().login(mobile, server.issuedCode(mobile)));
    }

    @Test
    public void signedRequestsAreAcceptedAndTheUserIsKnownOnlyAfterLogin() {
        assertEquals(200, await(NovelApi.getInstance().getConfig()).code);
        // anonymous: the VIP chapter can't be bought and comes without its text
        ChapterWrapper locked = NovelApi.getInstance().getChapterSync(2, 5, 1);
        assertEquals(1, locked.rows.isvip);
        assertEquals("", locked.rows.content);

        LoginResp resp = login("13800000001");
        assertEquals(200, resp.code);
        UserManager.INSTANCE.userLogin(resp.rows);
        ChapterWrapper bought = NovelApi.getInstance().getChapterSync(2, 5, 1);
        assertEquals(200, bought.code);
        assertEquals(2, bought.rows.isvip);
        assertFalse(bought.rows.content.isEmpty());
        BookCatalogs catalog = await(NovelApi.getInstance().getCatalog(2));
        assertTrue(catalog.rows.get(4).hasReadPermission());
    }

    @Test
    public void loginRefusesAWrongCode() {
        await(NovelApi.getInstance().getValidateCode("13800000002"));
        String wrong = server.issuedCode("13800000002").equals("0000") ? "1111" : "0000";
        assertEquals(400, await(NovelApi.getInstance().login("13800000002", wrong)).code);
        assertEquals(200, login("13800000002").code);
    }

    @Test
    public void searchFindsABookByPartOfItsName() {
        SearchResults results = await(NovelApi.getInstance().search("青山", 1));
        assertEquals(1, results.rows.size());
        assertEquals("青山夜雨", results.rows.get(0).book_name);
        assertTrue(await(NovelApi.getInstance().search("不存在的书", 1)).rows.isEmpty());
    }

    @Test
    public void aFreeChapterComesBackWithItsText() {
        ChapterWrapper chapter = NovelApi.getInstance().getChapterSync(1, 1, 0);
        assertEquals(0, chapter.rows.isvip);
        assertTrue(chapter.rows.content.length() > 20);
    }

    @Test
    public void storePagesAndRanksListTheBooksPageByPage() {
        GetJingxuanResp.Jingxuan featured = await(NovelApi.getInstance().getJingxuan()).rows;
        assertTrue(featured.slide.get(0).url.startsWith("qt://book/"));
        assertFalse(featured.recommend.isEmpty());
        List<Books.Book> page1 = await(NovelApi.getInstance().getNanshengBooks(1)).rows;
        List<Books.Book> page2 = await(NovelApi.getInstance().getNanshengBooks(2)).rows;
        assertFalse(page1.isEmpty());
        assertNotEquals(page1.get(0).book_id, page2.get(0).book_id);
        List<Books.Book> finished = await(NovelApi.getInstance().getBangdanBooks(3, 0, 1)).rows;
        for (Books.Book b : finished) assertEquals(1, (int) b.status);
    }
}

package com.midero.novel.cache;

import com.midero.novel.bean.support.AccChangeEvent;
import com.midero.novel.bean.support.AddtypeEvent;
import com.midero.novel.bean.support.ChangeCatalogStatusEvent;
import com.midero.novel.bean.support.ChangeScPageEvent;
import com.midero.novel.bean.support.ChangeTypeEvent;
import com.midero.novel.bean.support.CloseBookEvent;
import com.midero.novel.bean.support.CloseDrawerEvent;
import com.midero.novel.bean.support.FontDownloadEvent;
import com.midero.novel.bean.support.LoadRecommendBookEvent;
import com.midero.novel.bean.support.LoginoutEvent;
import com.midero.novel.bean.support.OpenDrawerEvent;
import com.midero.novel.bean.support.PayAddBookShelf;
import com.midero.novel.bean.support.PayStateEvent;
import com.midero.novel.bean.support.PushMsgEvent;
import com.midero.novel.bean.support.ReSignInEvent;
import com.midero.novel.bean.support.RecreateReadActivity;
import com.midero.novel.bean.support.RedPagerEvent;
import com.midero.novel.bean.support.RefreshCollectionIconEvent;
import com.midero.novel.bean.support.RefreshCollectionListEvent;
import com.midero.novel.bean.support.RefreshCommentEvent;
import com.midero.novel.bean.support.RefreshShelfChangeEvent;
import com.midero.novel.bean.support.SignInEvent;
import com.midero.novel.bean.support.SubEvent;
import com.midero.novel.bean.support.TaskEvent;
import com.midero.novel.bean.support.UpgradeDownloadEvent;
import com.midero.novel.bean.support.ViewAddEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Static helpers that post events on the default EventBus. Each call creates a new event object,
 * except postUpgradeDownload, which passes on the instance it is given.
 */
public class EventPoster {
    public static void postRefreshCollectionList() {
        // Every helper here sends its event through the same d call on the default bus. Posting
        // code depends only on these helpers and not on the event constructors.
        EventBus.getDefault().d(new RefreshCollectionListEvent());
    }

    public static void postRefreshCollectionIcon() {
        EventBus.getDefault().d(new RefreshCollectionIconEvent());
    }

    public static void postRefreshShelfChange() {
        EventBus.getDefault().d(new RefreshShelfChangeEvent());
    }

    /**
     * The arguments go to SubEvent in this order, data first and then key.
     */
    public static void postSub(String Data, String Key) {
        EventBus.getDefault().d(new SubEvent(Data, Key));
    }

    public static void postUpgradeDownload(UpgradeDownloadEvent upgradeDownloadEvent) {
        // The caller's event object is posted as it is, so later changes to it by the caller are
        // seen by anything still holding it.
        EventBus.getDefault().d(upgradeDownloadEvent);
    }

    public static void postRecreateReadActivity() {
        EventBus.getDefault().d(new RecreateReadActivity());
    }

    public static void postFontDownload(String position, int state) {
        EventBus.getDefault().d(new FontDownloadEvent(position, state));
    }

    public static void postPushMsg() {
        EventBus.getDefault().d(new PushMsgEvent());
    }

    public static void postOpenDrawer() {
        EventBus.getDefault().d(new OpenDrawerEvent());
    }

    public static void postCloseDrawer() {
        EventBus.getDefault().d(new CloseDrawerEvent());
    }

    public static void postLoginout() {
        EventBus.getDefault().d(new LoginoutEvent());
    }

    public static void postAccChange() {
        EventBus.getDefault().d(new AccChangeEvent());
    }

    public static void postRefreshComment(int type) {
        EventBus.getDefault().d(new RefreshCommentEvent(type));
    }

    public static void postChangeCatalogStatus(int status, int sid, int refresh) {
        // The three ints go to the event in the order status, sid, refresh. Callers must keep this
        // order, because the types give no protection against swapping them.
        EventBus.getDefault().d(new ChangeCatalogStatusEvent(status, sid, refresh));
    }

    public static void postRedPager() {
        EventBus.getDefault().d(new RedPagerEvent());
    }

    public static void postSignIn(int days) {
        EventBus.getDefault().d(new SignInEvent(days));
    }

    public static void postReSignIn(int days) {
        EventBus.getDefault().d(new ReSignInEvent(days));
    }

    public static void postTask(int combo, int days) {
        // The arguments go to TaskEvent in the order combo, then days.
        EventBus.getDefault().d(new TaskEvent(combo, days));
    }

    public static void postCloseBook(int sid) {
        EventBus.getDefault().d(new CloseBookEvent(sid));
    }

    public static void postChangeScPage(int sid) {
        EventBus.getDefault().d(new ChangeScPageEvent(sid));
    }

    public static void postPayState(int result) {
        EventBus.getDefault().d(new PayStateEvent(result));
    }

    public static void postViewAdd(int sc) {
        EventBus.getDefault().d(new ViewAddEvent(sc));
    }

    public static void postAddtype() {
        EventBus.getDefault().d(new AddtypeEvent());
    }

    public static void postChangeType() {
        EventBus.getDefault().d(new ChangeTypeEvent());
    }

    public static void postLoadRecommendBook() {
        EventBus.getDefault().d(new LoadRecommendBookEvent());
    }

    public static void postPayAddBookShelf() {
        EventBus.getDefault().d(new PayAddBookShelf());
    }
}

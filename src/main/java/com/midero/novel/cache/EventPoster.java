/*
 * Sends app-wide notifications through the default EventBus: each static method builds one event
 * from its arguments, or takes a ready one, and posts it. The class has no state and needs no
 * instance. Which subscribers receive an event, and on which thread, is set by their registrations
 * and @Subscribe settings, not here. This class does no range or null checks of its own on the
 * values it forwards.
 */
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

public class EventPoster {
    public static void postRefreshCollectionList() {
        // Every helper here sends its event through the same post call on the default bus. Posting
        // code depends only on these helpers and not on the event constructors.
        EventBus.getDefault().post(new RefreshCollectionListEvent());
    }

    public static void postRefreshCollectionIcon() {
        EventBus.getDefault().post(new RefreshCollectionIconEvent());
    }

    public static void postRefreshShelfChange() {
        EventBus.getDefault().post(new RefreshShelfChangeEvent());
    }

    /**
     * data and key are both Strings and go to SubEvent in that order, so swapping them still
     * compiles and goes unnoticed.
     */
    public static void postSub(String data, String key) {
        EventBus.getDefault().post(new SubEvent(data, key));
    }

    /**
     * Posts the caller's own object rather than a new one, so every subscriber gets that same
     * instance and sees any later change the caller makes to it.
     */
    public static void postUpgradeDownload(UpgradeDownloadEvent upgradeDownloadEvent) {
        EventBus.getDefault().post(upgradeDownloadEvent);
    }

    public static void postRecreateReadActivity() {
        EventBus.getDefault().post(new RecreateReadActivity());
    }

    /**
     * progress is forwarded unchecked, so any limit on its range rests with the caller and the
     * subscribers.
     */
    public static void postFontDownload(String fontType, int progress) {
        EventBus.getDefault().post(new FontDownloadEvent(fontType, progress));
    }

    /**
     * No-argument events carry no data; each call posts a fresh instance, so subscribers can act
     * only on the event's type.
     */
    public static void postPushMsg() {
        EventBus.getDefault().post(new PushMsgEvent());
    }

    public static void postOpenDrawer() {
        EventBus.getDefault().post(new OpenDrawerEvent());
    }

    public static void postCloseDrawer() {
        EventBus.getDefault().post(new CloseDrawerEvent());
    }

    public static void postLoginout() {
        EventBus.getDefault().post(new LoginoutEvent());
    }

    public static void postAccChange() {
        EventBus.getDefault().post(new AccChangeEvent());
    }

    public static void postRefreshComment(int bookId) {
        EventBus.getDefault().post(new RefreshCommentEvent(bookId));
    }

    public static void postChangeCatalogStatus(int bookId, int chapterId, int isVip) {
        // The three ints go to the event in the order bookId, chapterId, isVip. Callers must keep this
        // order, because the types give no protection against swapping them.
        EventBus.getDefault().post(new ChangeCatalogStatusEvent(bookId, chapterId, isVip));
    }

    public static void postRedPager() {
        EventBus.getDefault().post(new RedPagerEvent());
    }

    public static void postSignIn(int state) {
        EventBus.getDefault().post(new SignInEvent(state));
    }

    /**
     * SignInEvent and ReSignInEvent carry the same kind of int but are separate classes, so a
     * subscriber receives one or the other by its parameter type.
     */
    public static void postReSignIn(int state) {
        EventBus.getDefault().post(new ReSignInEvent(state));
    }

    public static void postTask(int taskState, int days) {
        // The arguments go to TaskEvent in the order taskState, then days.
        EventBus.getDefault().post(new TaskEvent(taskState, days));
    }

    public static void postCloseBook(int bookId) {
        EventBus.getDefault().post(new CloseBookEvent(bookId));
    }

    public static void postChangeScPage(int sex) {
        EventBus.getDefault().post(new ChangeScPageEvent(sex));
    }

    /**
     * result is passed through raw; its meaning is fixed by the event class and its subscribers,
     * not by this method.
     */
    public static void postPayState(int result) {
        EventBus.getDefault().post(new PayStateEvent(result));
    }

    /**
     * Same pass-through as postPayState, but on ViewAddEvent, so subscribers of one never get the
     * other.
     */
    public static void postViewAdd(int result) {
        EventBus.getDefault().post(new ViewAddEvent(result));
    }

    public static void postAddtype() {
        EventBus.getDefault().post(new AddtypeEvent());
    }

    public static void postChangeType() {
        EventBus.getDefault().post(new ChangeTypeEvent());
    }

    public static void postLoadRecommendBook() {
        EventBus.getDefault().post(new LoadRecommendBookEvent());
    }

    public static void postPayAddBookShelf() {
        EventBus.getDefault().post(new PayAddBookShelf());
    }
}

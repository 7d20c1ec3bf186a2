/*
 * Persists app settings, login data and cached server responses through static methods over three
 * key-value stores held by PrefsProvider: prefs, secondaryPrefs and mainCache. Objects are turned
 * into JSON with Gson on save and parsed back on load; most object getters return null when
 * nothing is stored. Some keys get a suffix (guide number, task id) or the current user alias from
 * UserManager, so those values are kept per guide, per task or per user. The class holds no state
 * of its own: every call goes straight to a store.
 */
package com.midero.novel.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.midero.novel.bean.Bangdans;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.ConfigResp;
import com.midero.novel.bean.GetCircleResp;
import com.midero.novel.bean.GetJingxuanResp;
import com.midero.novel.bean.HotSearchs;
import com.midero.novel.bean.LastLoginInfo;
import com.midero.novel.bean.LocalReadTime;
import com.midero.novel.bean.LoginResp;
import com.midero.novel.bean.NovelCategorys;
import com.midero.novel.bean.WeektaskState;
import com.midero.novel.manager.UserManager;
import com.midero.novel.utils.PrefsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * App信息保存
 */
public class AppPrefs {

    //<editor-fold desc="私有KEY值集中定义">
    private static final String userAliasKey = "USER_ALIAS";
    private static final String userNameKey = "USER_NAME";
    private static final String userIdKey = "USER_ID";
    private static final String userTokenKey = "USER_TOKEN";
    private static final String shelfModeKey = "SHELF_MODE";
    /**
     * Appended after the current user alias, so alias "abc" gives the key "abc_AUTO_BUY" and each
     * account keeps its own auto-buy flag.
     */
    private static final String autoBuyKeySuffix = "_AUTO_BUY";
    private static final String postMessageKey = "POST_MESSAGE";
    private static final String shujiaRecommendKey = "SHUJIA_RECOMMEND";
    private static final String configKey = "CONFIG";
    private static final String newUserKey = "NEW_USER";
    private static final String canOpenSvipKey = "CAN_OPENSVIP";
    private static final String readFontKey = "READ_FONT";
    private static final String nextLocalBookIdKey = "NEXT_LOCAL_BOOK_ID";
    private static final String lineSpaceRatioKey = "LINE_SPACE_RATIO";
    private static final String bdSpeakSpeedKey = "BD_SPEAK_SPEED";
    private static final String bdSpeakVoiceNameKey = "BD_SPEAK_VOICE_NAME";
    private static final String lastReportWrongChapterTimeKey = "LAST_REPORT_WRONG_CHAPTER_TIME";
    private static final String bookCategoryKey = "BOOK_CATAGORY";
    private static final String bangDanKey = "BANG_DAN";
    private static final String jpushMsgKey = "JPUSH_MSG";
    private static final String localShujiaPushTimeKey = "LOCAL_SHUJIA_PUSH_TIME";
    private static final String userInfoKey = "USERINFO";
    /**
     * Used as a prefix with the user alias appended at call time, giving one read-time entry per
     * user.
     */
    private static final String readTimeKey = "READTIME";
    private static final String lastLoginKey = "LASTLOGIN";
    private static final String weekTaskStateKey = "WEEKTASKSTATE";
    /**
     * Used as a prefix with the task id appended, e.g. task 7 gives "TASK_SKIP_TYPE7"; unlike read
     * time this key does not include the user.
     */
    private static final String taskSkipTypeKey = "TASK_SKIP_TYPE";
    public static final int TYPE_ONE = 1;
    private static final String activitySkipKey  = "ACTIVITY_SKIP";
    private static final String quanziKey  = "QUANZI";
    public static final int TYPE_TWO = 2;

    //</editor-fold>

    //<editor-fold desc="全局配置">
    public static final int STYLE_ONE=1;
    public static final int STYLE_TWO=2;
    public static final int STYLE_THREE=3;
    public static final int STYLE_FOUR=4;
    public static final int STYLE_FIVE=5;

    public static final String FLAG_ON = "1";
    public static final String FLAG_OFF = "0";
    public static final String FLAG_FOUR = "4";

    private static final String jingxuanKey = "JINGXUAN";

    public static void saveJingxuan(GetJingxuanResp.Jingxuan jingxuan) {
        // Stored in prefs, not secondaryPrefs, so it is cleared or kept together with the other
        // entries in that store.
        PrefsProvider.prefs.putString(jingxuanKey,new Gson().toJson(jingxuan));
    }

    public static GetJingxuanResp.Jingxuan getJingxuan() {
        String json = PrefsProvider.prefs.getString(jingxuanKey);
        // An empty or missing entry returns null here instead of being handed to Gson.
        if(TextUtils.isEmpty(json)) return null;
        return new Gson().fromJson(json,GetJingxuanResp.Jingxuan.class);
    }

    //猜你喜欢缓存
    private static final String guessDataKey = "GUESS_DATA";

    public static void saveGuessData(String data) {
        // Stored as a raw string with no JSON conversion; the caller decides the format and must
        // parse it itself.
        PrefsProvider.prefs.putString(guessDataKey,data);
    }

    public static String getGuessData() {
        return PrefsProvider.prefs.getString(guessDataKey);
    }

    /**
     * 是否是夜间模式
     */
    private static final String nightModelKey = "NIGHT_MODEL";

    public static void setNightMode(boolean value) {
        PrefsProvider.prefs.putBoolean(nightModelKey, value);
    }

    public static boolean isNightMode() {
        // Reads false until setNightMode has been called at least once.
        return PrefsProvider.prefs.getBoolean(nightModelKey, false);
    }

    /**
     * 是否是护眼模式
     */
    private static final String eyeShieldKey = "EYE_SHIELD";

    public static void setEyeShield(boolean value) {
        PrefsProvider.prefs.putBoolean(eyeShieldKey, value);
    }

    public static boolean isEyeShield() {
        return PrefsProvider.prefs.getBoolean(eyeShieldKey, false);
    }

    /**
     * 阅读引导：每个引导的状态，1 已看过
     */
    private static final String guideStateKey = "GUIDE_STATE_";

    public static void setGuideState(int guide, int state) {
        // The guide number becomes part of the key, so guide 3 is stored under "GUIDE_STATE_3" and
        // each guide is tracked separately.
        PrefsProvider.prefs.putInt(guideStateKey + guide, state);
    }

    public static int getGuideState(int guide) {
        // Returns 0 for a guide that was never recorded; per the class comment, 1 marks a guide as
        // already seen.
        return PrefsProvider.prefs.getInt(guideStateKey + guide, 0);
    }

    /**
     * 书架
     */
    private static final String bookSortTypeKey = "BOOK_SORT_TYPE";

    public static void setBookSortType(int sortType) {
        PrefsProvider.prefs.putInt(bookSortTypeKey, sortType);
    }

    public static int getBookSortType() {
        // Falls back to sort type 1 when the user has never chosen one.
        return PrefsProvider.prefs.getInt(bookSortTypeKey, 1);
    }

    /**
     * 阅读
     */
    private static final String flipStyleKey = "FLIP_STYLE";

    public static final void setFlipStyle(int style) {
        PrefsProvider.prefs.putInt(flipStyleKey, style);
    }

    public static final int getFlipStyle() {
        // Falls back to flip style 2 when none has been saved.
        return PrefsProvider.prefs.getInt(flipStyleKey, 2);
    }

    /**
     * 搜索
     */
    private static final String searchHotKey = "SEARCH_HOT";
    private static final String searchHistoryKey = "SEARCH_HISTORY";

    public static void saveSearchHot(HotSearchs hotSearchs) {
        // Hot-search data goes to prefs as JSON and is read back whole by getSearchHot.
        PrefsProvider.prefs.putString(searchHotKey, new Gson().toJson(hotSearchs));
    }

    public static HotSearchs getSearchHot() {
        String json = PrefsProvider.prefs.getString(searchHotKey);
        if (TextUtils.isEmpty(json)) return null;
        return new Gson().fromJson(json, HotSearchs.class);
    }

    public static void clearSearchHistory(){
        // Writes an empty string rather than removing the key; getSearchHistory treats empty as no
        // history and returns a new empty list.
        PrefsProvider.prefs.putString(searchHistoryKey,"");
    }

    public static void addSearchHistory(String key) {
        // Works on the list getSearchHistory returns, so an empty or cleared history starts from a
        // fresh ArrayList.
        List<String> list = getSearchHistory();
        // Removes the first equal entry, so searching the same term again moves it to the front
        // instead of storing a second copy.
        list.remove(key);
        list.add(0, key);
        // One call adds at most one entry, so trimming a single item is enough to keep the list at
        // 20. Example: with 20 terms stored, a new term makes 21 and index 20, the oldest, is
        // dropped; a repeated term is removed first, so the size stays 20 and nothing is trimmed.
        if (list.size() > 20){
            list.remove(20);
        }
        PrefsProvider.prefs.putString(searchHistoryKey, new Gson().toJson(list));
    }

    public static List<String> getSearchHistory() {
        String json = PrefsProvider.prefs.getString(searchHistoryKey);
        // The TypeToken keeps the element type so Gson builds a List of String; the empty case
        // returns a new mutable list that addSearchHistory can edit.
        List<String> list = TextUtils.isEmpty(json) ? new ArrayList<String>():  new Gson().fromJson(json,new TypeToken<List<String>>(){}.getType());
        return list;
    }

    /**
     * 设置
     */
    private static final String keepScreenOnKey = "KEEP_SCREEN_ON";

    public static void setKeepScreenOn(boolean value) {
        PrefsProvider.prefs.putBoolean(keepScreenOnKey, value);
    }

    public static boolean isKeepScreenOn() {
        // Screen stays on only after it has been turned on; the default is false.
        return PrefsProvider.prefs.getBoolean(keepScreenOnKey, false);
    }

    private static final String showAdKey = "SHOW_AD";

    public static void setShowAd(boolean show) {
        PrefsProvider.prefs.putBoolean(showAdKey, show);
    }

    public static boolean isShowAd() {
        // Ads are shown by default until setShowAd(false) is stored.
        return  PrefsProvider.prefs.getBoolean(showAdKey, true);
    }

    private static final String showVideoAdKey = "SHOW_VIDEO_AD";
    public static void setShowVideoAd(boolean show) {
        PrefsProvider.prefs.putBoolean(showVideoAdKey, show);
    }
    public static boolean isShowVideoAd() {
        // Unlike banner ads, video ads are off by default.
        return  PrefsProvider.prefs.getBoolean(showVideoAdKey, false);
    }
    private static final String screenRotationLockKey = "SCREEN_ROTATION_LOCK";
    public static final void setScreenRotationLock(boolean locked) {
        PrefsProvider.prefs.putBoolean(screenRotationLockKey,locked);
    }
    public  static final boolean isScreenRotationLock(){
        // Rotation lock defaults to true, so a fresh install starts locked.
        return PrefsProvider.prefs.getBoolean(screenRotationLockKey,true);
    }

    private static final String duringReadBookKey = "DURING_READ_BOOK";
    public static Books.Book getDuringReadBook() {
        // Kept in secondaryPrefs with an explicit empty default; an empty value means no book is
        // being read and returns null.
        String json = PrefsProvider.secondaryPrefs.getString(duringReadBookKey,"");
        if(TextUtils.isEmpty(json)) return null;
        return new Gson().fromJson(json, Books.Book.class);
    }
    public static void setDuringReadBook(Books.Book book) {
        // Passing null stores an empty string, which is how the current book is cleared;
        // getDuringReadBook then returns null.
        String json = book == null ? "" : new Gson().toJson(book);
        PrefsProvider.secondaryPrefs.putString(duringReadBookKey,json);
    }



    private static final String openFirstTimeKey = "OPEN_FIRST_TIME";
    public static void markOpenFirstTimeDone() {
        // One-way switch: once false is stored, isOpenFirstTime stays false unless the store is
        // cleared.
        PrefsProvider.secondaryPrefs.putBoolean(openFirstTimeKey,false);
    }
    public static boolean isOpenFirstTime() {
        // True on first launch because the key is absent and the default is true.
        return PrefsProvider.secondaryPrefs.getBoolean(openFirstTimeKey,true);
    }

    private static final String lastLoginUserNameKey = "LAST_LOGIN_USER_NAME";
    public static void setLastLoginUserName(String userName) {
        PrefsProvider.secondaryPrefs.putString(lastLoginUserNameKey,userName);
    }
    public static String getLastLoginUserName() {
        // Uses PrefsProvider's own default when no user name was ever saved.
        return PrefsProvider.secondaryPrefs.getString(lastLoginUserNameKey);
    }


    //</editor-fold>


    //<editor-fold desc="个人信息">
    private static final String cateSexKey = "CATE_SEX";

    public static void setCateSex(int value) {
        PrefsProvider.secondaryPrefs.putInt(cateSexKey, value);
    }

    public static int getCateSex() {
        // -1 is the sentinel for not chosen; any saved value, including 0, counts as chosen.
        return PrefsProvider.secondaryPrefs.getInt(cateSexKey, -1);
    }

    public static boolean hasCateSex() {
        // Example: before setCateSex is called this reads -1 and returns false; after
        // setCateSex(0) it returns true.
        return getCateSex() != -1;
    }


    public static void setUserAlias(String value) {
        PrefsProvider.secondaryPrefs.putString(userAliasKey, value);
    }

    public static String getUserAlias() {
        return PrefsProvider.secondaryPrefs.getString(userAliasKey);
    }

    public static void setUserName(String value) {
        PrefsProvider.secondaryPrefs.putString(userNameKey, value);
    }

    public static String getUserName() {
        return PrefsProvider.secondaryPrefs.getString(userNameKey);
    }

    public static void setUserId(Long value) {
        PrefsProvider.secondaryPrefs.putLong(userIdKey, value);
    }

    public static Long getUserId() {
        return PrefsProvider.secondaryPrefs.getLong(userIdKey);
    }

    /**
     * 登录用token
     */
    public static void setUserToken(String value) {
        // The token lives in secondaryPrefs next to the user name and id, so it is kept together
        // with those values.
        PrefsProvider.secondaryPrefs.putString(userTokenKey, value);
    }

    public static String getUserToken() {
        return PrefsProvider.secondaryPrefs.getString(userTokenKey);
    }

    /**
     * 设置书架类型
     */
    public static void setShelfMode(String value) {
        PrefsProvider.secondaryPrefs.putString(shelfModeKey, value);
    }

    public static String getShelfMode() {
        // Defaults to "grid" when no shelf layout was chosen.
        return PrefsProvider.secondaryPrefs.getString(shelfModeKey, "grid");
    }

    /**
     * 设置是否自动购买
     */
    public static void setAutoBuy(boolean value) {
        // The key is built from the alias current at call time; if the alias changes between set
        // and get, a different entry is read.
        PrefsProvider.secondaryPrefs.putBoolean(UserManager.INSTANCE.getUserAlias() + autoBuyKeySuffix, value);
    }

    public static boolean isAutoBuy() {
        // Defaults to true, so a user who has never changed the setting has auto-buy on.
        return PrefsProvider.secondaryPrefs.getBoolean(UserManager.INSTANCE.getUserAlias() + autoBuyKeySuffix, true);
    }

    /**
     * 设置是否接收站内信
     */
    public static void setPostMessage(boolean value) {
        PrefsProvider.secondaryPrefs.putBoolean(postMessageKey, value);
    }

    public static boolean isPostMessage() {
        // Messages are received by default until turned off.
        return PrefsProvider.secondaryPrefs.getBoolean(postMessageKey, true);
    }

    /**
     * 书架为您推荐
     */
    public static void saveShuJiaRecommend(List<Books.ShuJiaRecommendBook> recommendBooks) {
        // Saved as a JSON array; getShuJiaRecommend must use a matching TypeToken to read it back.
        PrefsProvider.secondaryPrefs.putString(shujiaRecommendKey, new Gson().toJson(recommendBooks));
    }

    public static List<Books.ShuJiaRecommendBook> getShuJiaRecommend() {
        List<Books.ShuJiaRecommendBook> list = null;
        try {
            // Any exception while reading or parsing is swallowed, leaving list null.
            String json = PrefsProvider.secondaryPrefs.getString(shujiaRecommendKey, "");
            if (!TextUtils.isEmpty(json)) {
                list = new Gson().fromJson(json, new TypeToken<List<Books.ShuJiaRecommendBook>>() {
                }.getType());
            }
        } catch (Exception e) {
        }
        // Callers always get a list, never null: a missing, empty or unparsable entry yields a new
        // empty list.
        return list == null ? new ArrayList<Books.ShuJiaRecommendBook>() : list;
    }

    /**
     * 后台配置信息
     */

    public static void saveConfig(ConfigResp.ConfigWrapper configWrapper) {
        // A null config is ignored, so the last saved config stays in place instead of being
        // overwritten.
        if (configWrapper == null) return;
        PrefsProvider.secondaryPrefs.putString(configKey, new Gson().toJson(configWrapper));
    }

    public static ConfigResp.ConfigWrapper getConfig() {
        String json = PrefsProvider.secondaryPrefs.getString(configKey);
        if (TextUtils.isEmpty(json)) return null;
        // Returns null before any config has been saved.
        return new Gson().fromJson(json, ConfigResp.ConfigWrapper.class);
    }

    /**
     * 保存是否是新用户
     * 1是，0不是
     */
    public static void setNewUser(String isNewUser) {
        PrefsProvider.secondaryPrefs.putString(newUserKey, isNewUser);
    }

    public static String getNewUser() {
        // Stored as a string flag, "1" or "0"; reads "0" when never set.
        return PrefsProvider.secondaryPrefs.getString(newUserKey, "0");
    }

    /**
     * 保存是否可开通会员
     */
    public static void setCanOpenSvip(boolean canOpenSvip) {
        PrefsProvider.secondaryPrefs.putBoolean(canOpenSvipKey, canOpenSvip);
    }

    public static boolean canOpenSvip() {
        // Defaults to true, so opening the membership is allowed until the server says otherwise.
        return PrefsProvider.secondaryPrefs.getBoolean(canOpenSvipKey, true);
    }


    /**
     * 保存阅读中 书籍字体
     */
    public static void setReadFont(String font) {
        PrefsProvider.secondaryPrefs.putString(readFontKey, font);
    }

    public static String getReadFont() {
        // Uses PrefsProvider's default when no font was chosen.
        return PrefsProvider.secondaryPrefs.getString(readFontKey);
    }

    /**
     * 获取下一个本地书籍id
     */
    public synchronized static int nextLocalBookId() {
        // Counts down from 0: the first call reads 0 and stores and returns -1, the next returns
        // -2, and so on, so local ids are negative and unique within one store. The method is
        // synchronized on the class, so two threads cannot read the same value before either
        // writes.
        int latestId = PrefsProvider.secondaryPrefs.getInt(nextLocalBookIdKey, 0) - 1;
        PrefsProvider.secondaryPrefs.putInt(nextLocalBookIdKey, latestId);
        return latestId;
    }

    public static void setLineSpaceRatio(float ratio) {
        PrefsProvider.secondaryPrefs.putFloat(lineSpaceRatioKey, ratio);
    }

    public static float getLineSpaceRatio() {
        // Default spacing ratio is 0.88 when none is saved.
        return PrefsProvider.secondaryPrefs.getFloat(lineSpaceRatioKey, 0.88f);
    }

    /**
     * 语音：语速，默认为5
     */
    public static void setBdSpeakSpeed(int speed) {
        PrefsProvider.secondaryPrefs.putInt(bdSpeakSpeedKey, speed);
    }

    public static int getBdSpeakSpeed() {
        // Speech speed defaults to 5, as the doc comment states.
        return PrefsProvider.secondaryPrefs.getInt(bdSpeakSpeedKey, 5);
    }

    public static void setBdSpeakVoiceName(String voiceName) {
        PrefsProvider.secondaryPrefs.putString(bdSpeakVoiceNameKey, voiceName);
    }

    public static String getBdSpeakVoiceName() {
        // Voice name is kept as a string and defaults to "0".
        return PrefsProvider.secondaryPrefs.getString(bdSpeakVoiceNameKey, "0");
    }

    /**
     * 上次报错章节
     */
    public static void setLastReportWrongChapterTime(long timestamp) {
        PrefsProvider.secondaryPrefs.putLong(lastReportWrongChapterTimeKey, timestamp);
    }

    public static long getLastReportWrongChapterTime() {
        // Reads with PrefsProvider's default when no report has been recorded.
        return PrefsProvider.secondaryPrefs.getLong(lastReportWrongChapterTimeKey);
    }

    /**
     * 书城相关
     */
    public static void saveBookCategory(NovelCategorys categorys) {
        // Book-store data goes to mainCache, separate from the settings stores.
        PrefsProvider.mainCache.putString(bookCategoryKey, new Gson().toJson(categorys));
    }

    public static NovelCategorys getBookCategory() {
        String json = PrefsProvider.mainCache.getString(bookCategoryKey);
        if (TextUtils.isEmpty(json)) return null;
        // Returns null until a category list has been cached.
        return new Gson().fromJson(json, NovelCategorys.class);
    }

    public static void saveBangDan(Bangdans bangdans) {
        PrefsProvider.mainCache.putString(bangDanKey, new Gson().toJson(bangdans));
    }

    public static Bangdans getBangDan() {
        String json = PrefsProvider.mainCache.getString(bangDanKey);
        if (TextUtils.isEmpty(json)) return null;
        // Returns null until ranking data has been cached.
        return new Gson().fromJson(json, Bangdans.class);
    }

    /**
     * 保存极光推送msg
     */
    public static void setJpushMsg(String msg) {
        // The push message is stored raw, not as JSON.
        PrefsProvider.mainCache.putString(jpushMsgKey, msg);
    }

    public static String getJpushMsg() {
        return PrefsProvider.mainCache.getString(jpushMsgKey);
    }

    /**
     * 记录上次本地书架推送的时间
     */
    public static void setLocalShujiaPushTime(long timestamp) {
        // Stored in mainCache, like the other book-store and push data.
        PrefsProvider.mainCache.putLong(localShujiaPushTimeKey, timestamp);
    }

    public static final Long getLocalShujiaPushTime() {
        // Returns a boxed Long from PrefsProvider's getLong without a caller-given default.
        return PrefsProvider.mainCache.getLong(localShujiaPushTimeKey);
    }


    /**
     * 存储用户信息
     */
    public static void saveUserInfo(LoginResp.UserInfo info) {
        // A single key for all accounts, so saving one user's info replaces the last one.
        PrefsProvider.secondaryPrefs.putString(userInfoKey, new Gson().toJson(info));
    }

    public static LoginResp.UserInfo getUserInfo() {
        String json = PrefsProvider.secondaryPrefs.getString(userInfoKey);
        if (TextUtils.isEmpty(json)) return null;
        // Returns null when no user info is stored.
        return new Gson().fromJson(json, LoginResp.UserInfo.class);
    }

    /**
     * 存储阅读时间
     */
    public static void saveReadTime(LocalReadTime info) {
        // Keyed by the alias current at call time; entries for earlier aliases remain in the store
        // and are not read again.
        PrefsProvider.secondaryPrefs.putString(readTimeKey + UserManager.INSTANCE.getUserAlias(), new Gson().toJson(info));
    }

    public static LocalReadTime getReadTime() {
        // A user with no saved read time, or a changed alias, gets null.
        String json = PrefsProvider.secondaryPrefs.getString(readTimeKey + UserManager.INSTANCE.getUserAlias());
        if (TextUtils.isEmpty(json)) return null;
        return new Gson().fromJson(json, LocalReadTime.class);
    }

    /**
     * 上次登录信息
     */
    public static void saveLastLogin(LastLoginInfo info) {
        // One shared entry, not keyed by user, holding only the most recent login.
        PrefsProvider.secondaryPrefs.putString(lastLoginKey, new Gson().toJson(info));
    }

    public static LastLoginInfo getLastLogin() {
        String json = PrefsProvider.secondaryPrefs.getString(lastLoginKey);
        if (TextUtils.isEmpty(json)) return null;
        // Returns null before any login has been saved.
        return new Gson().fromJson(json, LastLoginInfo.class);
    }

    /**
     * 保存登录用户每周任务完成情况
     */
    public static void saveWeekTaskState(WeektaskState stateList) {
        // Per-user, like read time: the alias is appended to the key when saving.
        PrefsProvider.secondaryPrefs.putString(weekTaskStateKey + UserManager.INSTANCE.getUserAlias(), new Gson().toJson(stateList));
    }

    public static WeektaskState getWeekTaskState() {
        // Returns null when the current alias has no saved task state.
        String json = PrefsProvider.secondaryPrefs.getString(weekTaskStateKey + UserManager.INSTANCE.getUserAlias());
        if (TextUtils.isEmpty(json)) return null;
        return new Gson().fromJson(json, WeektaskState.class);
    }

    /**
     * 保存每周任务跳转方式
     */
    public static void setTaskSkipType(int taskId, int type) {
        // Each task id gets its own key; the value is not separated per user.
        PrefsProvider.secondaryPrefs.putInt(taskSkipTypeKey + taskId, type);
    }

    public static int getTaskSkipType(int taskId) {
        // Tasks with no stored type read 0.
        return PrefsProvider.secondaryPrefs.getInt(taskSkipTypeKey + taskId, 0);
    }

    public static void setActivitySkip(String skip){
        PrefsProvider.secondaryPrefs.putString(activitySkipKey,skip);
    }

    public static String getActivitySkip(){
       // Defaults to "1" when nothing was stored.
       return PrefsProvider.secondaryPrefs.getString(activitySkipKey,"1");
    }

    public static void saveQuanzi(GetCircleResp resp) {
        // Circle data is cached in prefs as JSON.
        PrefsProvider.prefs.putString(quanziKey,new Gson().toJson(resp));
    }

    public static GetCircleResp getQuanzi() {
        String json = PrefsProvider.prefs.getString(quanziKey);
        if(TextUtils.isEmpty(json)) return null;
        // Returns null when nothing is cached, otherwise the whole parsed response.
        return new Gson().fromJson(json,GetCircleResp.class);
    }
}

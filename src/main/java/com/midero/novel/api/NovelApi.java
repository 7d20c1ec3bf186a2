/*
 * Wraps the BookApiService interface in a lazily created singleton that exposes the server's
 * endpoints as RxJava Observables. One OkHttpClient, built in buildClient, signs every request
 * with timestamped device and user headers, keeps a 4 MiB response cache and caps queued
 * concurrency. The constructor binds that client to Constant.API_URL with Gson conversion. Most
 * methods forward their arguments to the service, run the call on the io scheduler and deliver the
 * result on the Android main thread. A few do more: search-style calls wrap Base64 query text in a
 * nested data map, and chapter loading and buying post EventPoster events and cache chapter text
 * through CacheManager. getChapterSync and downloadFile block the caller's thread.
 */
package com.midero.novel.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.midero.novel.Constant;
import com.midero.novel.XsApp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.CacheManager;
import com.midero.novel.cache.EventPoster;
import com.midero.novel.manager.UserManager;
import com.midero.novel.bean.AccountResp;
import com.midero.novel.bean.AdResp;
import com.midero.novel.bean.AutoCompletes;
import com.midero.novel.bean.BangdanBooks;
import com.midero.novel.bean.Bangdans;
import com.midero.novel.bean.Base;
import com.midero.novel.bean.BookCatalogs;
import com.midero.novel.bean.BookCateResp;
import com.midero.novel.bean.BookDetailWrapper;
import com.midero.novel.bean.BookListDetailResp;
import com.midero.novel.bean.BookListResp;
import com.midero.novel.bean.BookListSquareResp;
import com.midero.novel.bean.BookSTypeResp;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.BuySomeChapterResp;
import com.midero.novel.bean.ChapterWrapper;
import com.midero.novel.bean.CheckResp;
import com.midero.novel.bean.CheckStateResp;
import com.midero.novel.bean.ConfigResp;
import com.midero.novel.bean.FeedBack;
import com.midero.novel.bean.FeedBackListResp;
import com.midero.novel.bean.GetBoxListResp;
import com.midero.novel.bean.GetCheckStateResp;
import com.midero.novel.bean.GetCircleResp;
import com.midero.novel.bean.GetCommentsResp;
import com.midero.novel.bean.GetJingxuanResp;
import com.midero.novel.bean.GetNanshengResp;
import com.midero.novel.bean.GetNvshengResp;
import com.midero.novel.bean.GetTicketList;
import com.midero.novel.bean.GetVipResp;
import com.midero.novel.bean.GetVipStResp;
import com.midero.novel.bean.GetbookFinishedResp;
import com.midero.novel.bean.GetbookFreeResp;
import com.midero.novel.bean.HistoryRequest;
import com.midero.novel.bean.HistoryResp;
import com.midero.novel.bean.HotSearchs;
import com.midero.novel.bean.HotTopicDetailsResp;
import com.midero.novel.bean.HotTopicListResp;
import com.midero.novel.bean.IsFirstPayResp;
import com.midero.novel.bean.LoginResp;
import com.midero.novel.bean.MyFavoriteBookListResp;
import com.midero.novel.bean.MyFavoriteTopicResp;
import com.midero.novel.bean.MyselfCateResp;
import com.midero.novel.bean.NovelCategorys;
import com.midero.novel.bean.OpenBoxResp;
import com.midero.novel.bean.PayRecardResp;
import com.midero.novel.bean.PayWechatResp;
import com.midero.novel.bean.PurchaseBookRecardResp;
import com.midero.novel.bean.PurchaseRecardResp;
import com.midero.novel.bean.ReadtimelenResp;
import com.midero.novel.bean.RechargeStateResp;
import com.midero.novel.bean.RedPaketResp;
import com.midero.novel.bean.SearchResults;
import com.midero.novel.bean.ShelfBookInfo;
import com.midero.novel.bean.ShujiaRecommendListResp;
import com.midero.novel.bean.SignListResp;
import com.midero.novel.bean.SubCatesResp;
import com.midero.novel.bean.TaskListResp;
import com.midero.novel.bean.TransIdResp;
import com.midero.novel.bean.TransIpayInfoResp;
import com.midero.novel.bean.UpgradeWrapper;
import com.midero.novel.bean.UserShelfInfo;
import com.midero.novel.bean.WeeklyRecommendResp;
import com.midero.novel.bean.ZoneResp;
import com.midero.novel.utils.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Any number of instances can be built through the public constructor with their own client, while
 * getInstance hands out the shared one that uses the signing client from buildClient.
 */
public class NovelApi {
    /**
     * Retrofit proxy created once in the constructor; every public method below calls through it,
     * so all requests share the client's interceptor, cache and dispatcher limit.
     */
    private BookApiService apiService;
    /**
     * Declared volatile so a thread that reads a non-null value in the unsynchronized first check
     * of getInstance also sees the fully constructed object.
     */
    private static volatile NovelApi instance;

    /**
     * Double-checked locking: the first null check skips the lock on the common path, and the
     * second check inside the lock stops two racing threads from each building a client and an
     * instance.
     */
    public static NovelApi getInstance() {
        if(instance == null) {
            synchronized(NovelApi.class) {
                if(instance == null) {
                    // buildClient runs only here, under the class lock, so the process gets one
                    // shared cache directory user and one dispatcher.
                    instance = new NovelApi(buildClient());
                }
            }
        }
        return instance;
    }

    private static OkHttpClient buildClient() {
        // The response cache lives in the application cache directory and is capped at 4 * 1024 *
        // 1024 = 4,194,304 bytes, so XsApp.getInstance() must already be set up before the first
        // getInstance call.
        OkHttpClient client = new OkHttpClient.Builder().cache(new Cache(XsApp.getInstance().getCacheDir(), 4 * 1024 * 1024)).addInterceptor(
                new Interceptor() {
                    // Signs every request with the device token and, when logged in, the user hash
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // Whole seconds since the epoch, found by scaling milliseconds by 0.001
                        // and truncating with the int cast; for example 1,700,000,000,987 ms
                        // becomes 1700000000.987 and then "1700000000". The same t string is sent
                        // as a header and fed into both signatures below.
                        String t = "" + (int) (System.currentTimeMillis() * 0.001);
                        // The user alias serves as the device id; it goes out in plain form in the
                        // deviceId header and is also part of the signed input.
                        String deviceId = UserManager.INSTANCE.getUserAlias();
                        // The signed input is the fixed prefix, the device id, the fixed infix and
                        // t joined in that order, so any change to that order or to t changes the
                        // token.
                        String token = CryptoUtils.sign("DEVICE_SALT_PREFIX" + deviceId + "DEVICE_SALT_INFIX" + t);

                        // header() replaces any value already set under the same name, unlike
                        // addHeader, so these values override whatever the service method declared
                        // for those names.
                        Request.Builder builder = chain.request().newBuilder()
                                .header("User-Agent", "foobar-android")
                                .header("t", t)
                                .header("deviceId", deviceId)
                                .header("token", token)
                                .header("Platform", String.valueOf(1))
                                .header("versionCode", "" + XsApp.getInstance().getVersionCode())
                                .header("channel", XsApp.getInstance().getChannelName());


                        // The user headers are added only when a user token is stored; a null or
                        // empty token leaves the request with the device headers alone.
                        String userToken = AppPrefs.getUserToken();
                        if(!TextUtils.isEmpty(userToken)) {
                            // The user id is turned into a string by appending an empty string;
                            // the token itself is never sent, only its signature.
                            builder.header("xUserId", AppPrefs.getUserId() + "");
                            // Reuses the t computed above, so the device token and the user hash
                            // in one request are both built from the same timestamp.
                            builder.header("xUserHash", CryptoUtils.sign("USER_SALT_PREFIX" + userToken + "USER_SALT_INFIX" + t));
                        }
                        // The rebuilt request goes on down the chain, so the cache and the network
                        // layer see the signed headers.
                        return chain.proceed(builder.build());
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
        // Limits the dispatcher to three calls running at once from its queue; further queued
        // calls wait for a free slot.
        client.dispatcher().setMaxRequests(3);
        return client;
    }

    /**
     * The baseUrl is resolved against every relative path in BookApiService; the RxJava call
     * adapter lets service methods return Observables, and the Gson converter maps JSON bodies to
     * the bean types.
     */
    public NovelApi(OkHttpClient client) {
        apiService = new Retrofit.Builder().baseUrl(Constant.API_URL)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client).build().create(BookApiService.class);
    }

    /**
     * subscribeOn(io) makes the network call on a background thread when someone subscribes, and
     * observeOn(mainThread) delivers the result and any error on the Android main thread; most of
     * the methods below follow this same pattern.
     */
    public Observable<ConfigResp> getConfig() {
        return apiService.getConfig().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<NovelCategorys> getNovelCategories() {
        return apiService.getNovelCate().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetJingxuanResp> getJingxuan() {
        return apiService.getJingxuan().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetNanshengResp> getNansheng() {
        return apiService.getNansheng().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookListResp> getNanshengBooks(int page) {
        // Passes the fixed value 113 as the first argument together with the page number.
        return apiService.getNansheng(113, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetNvshengResp> getNvsheng() {
        return apiService.getNvsheng().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookListResp> getNvshengBooks(int page) {
        // Same shape as getNanshengBooks, with the fixed value 114 in place of 113.
        return apiService.getNvsheng(114, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ZoneResp> getZone(Integer zoneId) {
        return apiService.getZone(zoneId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookListResp> getZoneMore(Integer zoneId, Integer page) {
        return apiService.getZoneMore(zoneId, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookDetailWrapper> getNovelDetail(final Integer bookId) {
        return apiService.getNovelDetail(bookId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookCatalogs> getCatalog(Integer bookId) {
        return apiService.getCatalog(bookId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the other wrappers there is no observeOn(mainThread), so the chapter, or null on
     * failure, reaches subscribers on an io thread.
     */
    public Observable<ChapterWrapper> getChapter(final Integer bookId, final Integer chapterId, final Integer source) {
        // Observable.just(null) only supplies a trigger item; observeOn(io) moves it to a
        // background thread so the blocking getChapterSync inside map runs off the subscriber's
        // thread.
        return Observable.just(null).observeOn(Schedulers.io()).map(new Func1<Object, ChapterWrapper>() {
            @Override
            public ChapterWrapper call(Object o) {
                return getChapterSync(bookId, chapterId, source);
            }
        });
    }

    // Loads a chapter on the calling thread and caches free or purchased content
    public ChapterWrapper getChapterSync(Integer bookId, Integer chapterId, Integer source) {
        // Starts as null and stays null if the request throws, so the caller gets null for
        // network, parsing or missing-field failures alike.
        ChapterWrapper wrapper = null;
        try {
            // execute() blocks until the response arrives, so calling this method on the main
            // thread is not allowed on Android; body() gives null for a non-success HTTP status.
            wrapper = apiService.getChapter(bookId, chapterId, source).execute().body();

            // This inner try swallows a NullPointerException from a null wrapper or rows, so a
            // missing body does not skip the null check that follows.
            try {
                // When source is 1 and the chapter comes back with isvip 2, two events are posted:
                // one for an account change and one for adding the book to the shelf.
                if(source == 1 && wrapper.rows.isvip == 2) {
                    EventPoster.postAccChange();
                    EventPoster.postPayAddBookShelf();
                }
            } catch (Exception e) {}

            if(wrapper != null) {
                // Only chapters whose isvip is 0 or 2 are written to the chapter cache and
                // announced to catalog listeners; any other value returns the wrapper without
                // caching.
                if(wrapper.rows.isvip == 0 || wrapper.rows.isvip == 2) {
                    CacheManager.getInstance().saveChapter(bookId, chapterId, wrapper.rows.content);
                    int isvip = wrapper.rows.isvip == 3 ? 1 : wrapper.rows.isvip;
                    EventPoster.postChangeCatalogStatus(bookId, chapterId, isvip);
                }
            }
        } catch (Exception e) {
            // Any exception here, including a null rows field while caching, makes the method
            // return null instead of a partial result.
            wrapper = null;
        }
        return wrapper;
    }


    public Observable<BuySomeChapterResp> buySomeChapter(Integer bookId, Integer chapterId, Integer count) {
        // The literal 1 is always sent as the third argument; count is passed through unchanged.
        return apiService.buySomeChapter(bookId, chapterId, 1, count).subscribeOn(Schedulers.io())
                .map(new Func1<BuySomeChapterResp, BuySomeChapterResp>() {
                    @Override
                    public BuySomeChapterResp call(BuySomeChapterResp resp) {
                        try {
                            // This map runs before observeOn, so the account-change event is
                            // posted from the io thread. It fires only when the download field is
                            // non-empty, and a null rows field is swallowed so the response still
                            // reaches the subscriber unchanged.
                            if(!TextUtils.isEmpty(resp.getRows().getDownload())) {
                                EventPoster.postAccChange();
                            }
                        } catch (Exception e) {}
                        return resp;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<AutoCompletes> getAutocompletes(String key) {
        // A null key is turned into an empty string so getBytes() cannot throw; the request is
        // still sent, with an empty q.
        key = key == null ? "" : key;
        Map<String, Object> map = new HashMap<>();
        map.put("t", 1);
        // The query travels Base64 encoded with NO_WRAP, so no line breaks are added; for example
        // "ab" becomes "YWI=". getBytes() uses the platform default charset.
        map.put("q", Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));

        // The server receives the fields nested under a single data key, for example
        // {"data":{"t":1,"q":"YWI="}}, once Gson serializes the map.
        Map<String, Map<String, Object>> param = new HashMap<>();
        param.put("data", map);

        return apiService.getAutocompletes(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SearchResults> search(String keyword, Integer page) {
        keyword = keyword == null ? "" : keyword;
        Map<String, Object> map = new HashMap<>();
        // Same envelope as getAutocompletes, but with t set to 2 and a page field added next to
        // the encoded keyword.
        map.put("t", 2);
        map.put("q", Base64.encodeToString(keyword.getBytes(), Base64.NO_WRAP));
        map.put("page", page);
        Map<String, Map<String, Object>> param = new HashMap<>();
        param.put("data", map);

        return apiService.search(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<HotSearchs> getHotSearch() {
        Map<String, Object> map = new HashMap<>();
        // Only t = 0 goes inside the data envelope; no query text is sent.
        map.put("t", 0);
        Map<String, Map<String, Object>> param = new HashMap<>();
        param.put("data", map);
        return apiService.hotSearch(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SubCatesResp> getSubCates(Integer cateId) {
        return apiService.getSubCates(cateId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Books> getBooksByTag(Integer cateId, Integer state, Integer page, Integer limit) {
        return apiService.getBooksByTag(cateId, state, page, limit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> submitFeedback(FeedBack feedback) {
        return apiService.submitFeedback(feedback).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<FeedBackListResp> getFeedBackList(int page) {
        return apiService.getFeedBackList(page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ShujiaRecommendListResp> recommendBook(Integer bookId) {
        return apiService.recommendBook(bookId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Books> submitShelf(ShelfBookInfo books) {
        return apiService.submitShelf(books).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Books> submitUserShelf(UserShelfInfo books) {
        return apiService.submitUserShelf(books).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<UpgradeWrapper> checkUpgrade(String channel) {
        return apiService.checkUpgrade().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Bangdans> getBangdans() {
        return apiService.getBangdans().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BangdanBooks> getBangdanBooks(Integer bangdanId, Integer gender, Integer page) {
        return apiService.getBangdanBooks(bangdanId, gender, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<AdResp> getAd(String url) {
        return apiService.adInvoke(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Bitmap> getValidateBitmap() {
        String url = "https://api.novel.example/novel/user/validateCode";
        // The map runs on the io thread before observeOn, so reading the whole body and decoding
        // the image both stay off the main thread.
        return apiService.urlInvoke(url).subscribeOn(Schedulers.io()).map(new Func1<ResponseBody, Bitmap>() {
            @Override
            public Bitmap call(ResponseBody body) {
                // Starts as an empty array, so if reading the body fails the decode gets zero
                // bytes and returns a null Bitmap to the subscriber instead of an error.
                byte[] bytes = new byte[0];
                try {
                    bytes = body.bytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<HistoryResp> syncHistory(HistoryRequest historyRequest) {
        return apiService.syncHistorys(historyRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<MyselfCateResp> getMyselfCate(Integer sex) {
        return apiService.myselfCate(sex).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Base> saveMyselfCate(List<MyselfCateResp.SelectedCate> list) {
        // The list is turned into a JSON string with a fresh Gson and sent as one argument, not as
        // a structured body.
        return apiService.saveMyselfCate(new Gson().toJson(list)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<CheckResp> check() {
        return apiService.check().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetBoxListResp> getBoxList() {
        return apiService.getBoxList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetCheckStateResp> getCheckState() {
        return apiService.getCheckState().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CheckStateResp> getTaskCompleteState() {
        return apiService.getTaskCompletest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<OpenBoxResp> openBox(Integer boxId) {
        return apiService.openBox(boxId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetTicketList> getTicketList(Integer type, Integer page) {
        return apiService.getTicketList(type, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<Base> postComment(Integer bookId, Integer userId, String content) {
        // A top-level comment passes the book id first and nulls for the receiver and replier
        // slots, with the user id last; postReply uses the same service call with the slots filled
        // the other way.
        return apiService.postComment(bookId, content, null, null, userId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Base> postReply(Integer commentId, Integer receiverId, Integer userId, String content) {
        // A reply puts the comment id where postComment puts the book id, fills the receiver and
        // user slots and leaves the last slot null.
        return apiService.postComment(commentId, content, receiverId, userId, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetCommentsResp> getNewComments(Integer bookId) {
        // Passing null for the last comment id asks for the first page; getNewCommentsPage passes
        // an id in that slot for later pages.
        return apiService.getNewComments(bookId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetCommentsResp> getNewCommentsPage(Integer bookId, Integer lastCid) {
        return apiService.getNewComments(bookId, lastCid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetCommentsResp> getHotComments(Integer bookId) {
        return apiService.getHotComments(bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Base> agreeComment(Integer bookId, Integer commentId) {
        return apiService.commentAgree(bookId, commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LoginResp> login(String mobile, String password) {
        return apiService.login(mobile, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LoginResp> thirdLogin(Map<String,String> map) {
        return apiService.thirdlogin(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Base> bindMob(String mob, String code) {
        return apiService.bindMob(mob,code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> logout() {
        return apiService.logout().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getValidateCode(String smsId) {
        return apiService.getValidateCode(smsId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LoginResp> updateUserImg(File file) {
        // The file is not read here; OkHttp streams it when the request body is written, so it
        // must still exist when the upload runs on the io thread.
        RequestBody requestFile =RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The part is sent under the form field name "avatar" with the file's own name as its
        // filename.
        MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", file.getName(), requestFile);
        return apiService.updateUserImg(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LoginResp> updateUserInfo(HashMap<String, String> map) {
        return apiService.updateUserInfo(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<AccountResp> getAccount() {
        return apiService.getAcc().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * This method and the next two take the same channel and goodid pair and differ only in which
     * service call they make and which response type they map to.
     */
    public Observable<TransIdResp> getTransId(String channel, int goodid) {
        return apiService.getTransid(channel, goodid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PayWechatResp> payWechat(String channel, int goodid) {
        return apiService.dopay(channel, goodid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TransIpayInfoResp> payAlipay(String channel, int goodid) {
        return apiService.alipay(channel, goodid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<RechargeStateResp> getRechargeState(String orderid) {
        return apiService.getRechargeState(orderid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same order-id lookup as getRechargeState but through a separate service call; the two share
     * the RechargeStateResp type.
     */
    public Observable<RechargeStateResp> getRechargeStateWx(String orderid) {
        return apiService.getRechargeStatewx(orderid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TransIpayInfoResp> getVipAlipayTransId(int goodid) {
        return apiService.getVipalipayTransId(goodid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PayWechatResp> getVipWxTransId(int goodid) {
        return apiService.getVipWxTransId(goodid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PayRecardResp> getPayRecord(int p) {
        return apiService.getPayRecord(p).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PurchaseBookRecardResp> getTradeRecord(int p) {
        return apiService.getTradeRecord(p).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PurchaseRecardResp> getTradeRecord2(int p) {
        // Sends the fixed value 1 as the second argument next to the page number p.
        return apiService.getTradeRecord2(p,1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<RedPaketResp> getRegReward() {
        return apiService.getRegReward().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<SignListResp> getSignList() {
        return apiService.getSignList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The days value goes to the server unchanged; no range check is made here.
     */
    public Observable<CheckResp> repairSign(int days) {
        return apiService.repairSign(days).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CheckResp> saveTask(int task) {
        return apiService.saveTask(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TaskListResp> getTaskList(int type) {
        return apiService.taskList(type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TaskListResp> getTaskWeekList() {
        return apiService.taskweekList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<Base> changeTask(int taskId) {
        return apiService.changeTask(taskId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Forwards the reading time value as given; units and limits are left to the server.
     */
    public Observable<ReadtimelenResp> saveReadTimeLen(int readtimelen) {
        return apiService.saveReadtimelen(readtimelen).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<IsFirstPayResp> getFirstPayStatus() {
        return apiService.firstpayst().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<GetVipResp> getVip() {
        return apiService.getVipResp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<BookSTypeResp> getBookSType(int type) {
        return apiService.getBookSTypeResp(type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<BookCateResp> getBookCate(int sex, int cateId,int status,int page,int bookType) {
        return apiService.getBookCateResp( sex, cateId,status,page,bookType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<GetbookFinishedResp> getBookFinished() {
        return apiService.getbookFinishedResp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<GetbookFreeResp> getBookFree() {
        return apiService.getbookFreeResp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<BookListResp> getFreeBookAll(int page) {
        return apiService.getFreebookallResp(page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GetCircleResp> getCircle() {
        return apiService.getCircleResp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<HotTopicListResp> getHotTopicList(int page) {
        return apiService.getHotTopicListResp(page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<HotTopicDetailsResp> getHotTopicDetails(int topicid) {
        return apiService.getHotTopicDetailsResp(topicid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<BookListSquareResp> getBookListSquare(int page,int signkey) {
        return apiService.getBookListSquareResp(page,signkey).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<GetVipStResp> getVipSt() {
        return apiService.getVipStResp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<BookListDetailResp> getBookListDetail(int id) {
        return apiService.getBookListDetail(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Base> favorBookList(int id,int status,int type) {
        return apiService.favorBookList(id,status,type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<MyFavoriteBookListResp> getMyFavoriteBookList(int p) {
        return apiService.myFavorBookList(p).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<MyFavoriteTopicResp> getMyFavoriteTopics(int p) {
        return apiService.myFavorBookTopic(p).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<WeeklyRecommendResp> getWeeklyRecommend(int sid) {
        return apiService.getWeeklyRecommend(sid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<Base> savePush(int flag) {
        return apiService.savePush(flag).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    public Observable<Base> activateDevice() {
        return apiService.devActive().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Blocks the calling thread like getChapterSync and must not run on the Android main thread. A
     * non-null result is an open ResponseBody that the caller must read and close.
     */
    public ResponseBody downloadFile(String url) {
        try {
            return apiService.downloadFile(url).execute().body();
        } catch (Exception e) {
            // Any exception from building or executing the call is turned into a null result,
            // which callers cannot tell apart from a non-success response whose body() is also
            // null.
            return null;
        }
    }
}

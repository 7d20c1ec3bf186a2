/*
 * Declares the app's HTTP endpoints as a Retrofit interface, so each method stands for one request
 * and Retrofit builds the implementation at runtime. Most methods return an RxJava Observable,
 * which sends nothing until it is subscribed and then emits the parsed response or an error.
 * getChapter and downloadFile return a Call instead, which the caller must run with execute() or
 * enqueue(). Paths that begin with a slash resolve against the host root of the client's base URL,
 * paths without one resolve under the base URL's own path, and @Url parameters replace the address
 * entirely. Several paths are shared by two methods that read the reply into different types.
 */
package com.midero.novel.api;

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

import java.util.Map;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface BookApiService {


    @GET("/config")
    Observable<ConfigResp> getConfig();


    //获取验证码
    @GET("/captcha/validateCode")
    Observable<ResponseBody> getValidateCode(@Query("mobile") String mobile);

    @FormUrlEncoded
    @POST("/App/user/login")
    Observable<LoginResp> login(@Field("account")String account, @Field("verify_code") String code);


    /**
     * Sends the same two form fields as login to a different path, and reads only the common Base
     * reply.
     */
    @FormUrlEncoded
    @POST("/app/user/bind")
    Observable<Base> bindMob(@Field("account")String account, @Field("verify_code") String code);

    @GET("/app/ticket/changeTask")
    Observable<Base> changeTask(@Query("tid") int tid);

    @POST("/app/read/bookshelf")
    Observable<Books> submitShelf(@Body ShelfBookInfo shelfInfo);


    @POST("/app/read/userBookshelf")
    Observable<Books> submitUserShelf(@Body UserShelfInfo userShelfInfo);


    @POST("/app/user/readLog")
    Observable<HistoryResp> syncHistorys(@Body HistoryRequest request);


    @GET
    Observable<AdResp> adInvoke(@Url String url);

    /**
     * Hands back the raw body unparsed, so the subscriber must read or close it to release the
     * connection.
     */
    @GET
    Observable<ResponseBody> urlInvoke(@Url String url);

    @GET("/app/user/acc")
    Observable<AccountResp> getAcc();

    @GET("/app/user/logout")
    Observable<ResponseBody> logout();

    /**
     * Each map entry becomes one form field. Retrofit rejects a map that holds a null key or a
     * null value, so callers should drop empty entries first.
     */
    @FormUrlEncoded
    @POST("/app/user/thirdlogin")
    Observable<LoginResp> thirdlogin(@FieldMap Map<String, String> params);

    /**
     * The same path also takes a multipart upload in updateUserImg. This variant sends only text
     * fields.
     */
    @FormUrlEncoded
    @POST("/app/user/updateuser")
    Observable<LoginResp> updateUserInfo(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/app/user/savemyselfcate")
    Observable<Base> saveMyselfCate(@Field("cateid_str") String cateid_str);


    @GET("/app/ticket/saveTask")
    Observable<CheckResp> saveTask(@Query("type") int type);

    @GET("/app/ticket/savesign")
    Observable<CheckResp> check();

    @GET("/app/ticket/repairsign")
    Observable<CheckResp> repairSign(@Query("days") int days);

    /**
     * Because days is a boxed Integer, passing null leaves the days parameter out of the query
     * rather than sending a value.
     */
    @GET("/app/ticket/savebox")
    Observable<OpenBoxResp> openBox(@Query("days")Integer days);

    @GET("/app/user/payrecord")
    Observable<PayRecardResp> getPayRecord(@Query("page") int page);

    /**
     * The same page-based trade record exists under /app in getTradeRecord2, which adds a type
     * filter and uses a different response type.
     */
    @GET("/v13/user/traderecord")
    Observable<PurchaseBookRecardResp> getTradeRecord(@Query("page") int page);


    @GET("/app/user/traderecord")
    Observable<PurchaseRecardResp> getTradeRecord2(@Query("page") int page, @Query("type") int type);
    //验证更新
    @GET("/app/upgrade")
    Observable<UpgradeWrapper> checkUpgrade();

    /* 提交反馈 */
    @POST("/app/read/feedback")
    Observable<ResponseBody> submitFeedback(@Body FeedBack fb);

    @GET("/app/read/feedback/list")
    Observable<FeedBackListResp> getFeedBackList(@Query("page") int page);

    /**
     * A multipart request to the same path as updateUserInfo. The single part carries the image,
     * with its name and content type set by the caller's MultipartBody.Part.
     */
    @Multipart
    @POST("/app/user/updateuser")
    Observable<LoginResp> updateUserImg(@Part MultipartBody.Part file);

    //获取自己的分类
    @GET("/app/category/myselfcate")
    Observable<MyselfCateResp> myselfCate(@Query("cate_id") Integer cate_id);


    @GET("/app/category")
    Observable<NovelCategorys> getNovelCate();


    /**
     * A null cate_id is omitted from the query, so the server sees a request with no category.
     */
    @GET("/app/category/catelist")
    Observable<SubCatesResp> getSubCates(@Query("cate_id") Integer cate_id);


    //分类标签下书籍
    @GET("/app/category/bookData")
    Observable<Books> getBooksByTag(@Query("cate_id") Integer cate_id, @Query("st") Integer st, @Query("page") Integer page, @Query("length") Integer length);


    //获取推荐书籍
    @GET("/app/rank/recommendBook")
    Observable<ShujiaRecommendListResp> recommendBook(@Query("gender")Integer gender);




    // 小说详情
    @GET("/app/detail")
    Observable<BookDetailWrapper> getNovelDetail(@Query("book_id") Integer book_id);


    /* 小说目录列表 */
    @GET("/v13/read/chapter")
    Observable<BookCatalogs> getCatalog(@Query("book_id") Integer book_id);


    /**
     * This is a Call, not an Observable, so the request runs only when the caller executes or
     * enqueues it. buySomeChapter targets the same path with an extra length parameter.
     */
    @GET("/v13/read/content")
    Call<ChapterWrapper> getChapter(@Query("book_id") Integer book_id, @Query("index") Integer index,
                                    @Query("buy_this_chapter") Integer buy_this_chapter);


    /* 搜索 */
    @POST("/app/search")
    Observable<AutoCompletes> getAutocompletes(@Body Map map);

    /* 搜索 */
    @POST("/app/search")
    Observable<HotSearchs> hotSearch(@Body Map map);


    //排行榜
    @GET("/app/rank/cateleft")
    Observable<Bangdans> getBangdans();

    /**
     * getBangdans first lists the ranking categories, and the type value taken from it then picks
     * the ranked list to load, page by page.
     */
    @GET("/app/rank/rightbook")
    Observable<BangdanBooks> getBangdanBooks(@Query("type") Integer type, @Query("gender") Integer gender, @Query("page") Integer page);

    /**
     * There is no leading slash here, so the path resolves under the base URL's path. With a base
     * path of /api/, this becomes /api/v13/circle/index, whereas /v13/read/chapter resolves to
     * /v13/read/chapter at the host root.
     */
    @GET("v13/circle/index")
    Observable<GetCircleResp> getCircleResp();

    /**
     * The amount is sent as the exact text the caller supplies, so its formatting reaches the
     * server unchanged.
     */
    @GET("v13/pay/dopay")
    Observable<PayWechatResp> dopay(@Query("money") String money,@Query("book_id")int  bookid);


    @GET("v12/jump/firstpayst")
    Observable<IsFirstPayResp> firstpayst();

    @GET("/app/user/regReward")
    Observable<RedPaketResp> getRegReward();

    @GET("v13/pay/alipay")
    Observable<TransIpayInfoResp> alipay(@Query("money") String money,@Query("book_id") int book_id);
    /**
     * Takes only the VIP type, unlike alipay, which needs an amount and a book id.
     */
    @GET("v13/payvip/vipalipay")
    Observable<TransIpayInfoResp> getVipalipayTransId(@Query("viptype") int viptype);

    @GET("v13/payvip/vippay")
    Observable<PayWechatResp> getVipWxTransId(@Query("viptype") int viptype);

    @GET("/app/ticket/signlist")
    Observable<GetBoxListResp> getBoxList();

    @GET("/app/ticket/signst")
    Observable<GetCheckStateResp> getCheckState();

    @GET("/app/ticket/taskCompletest")
    Observable<CheckStateResp> getTaskCompletest();

    @GET("/app/ticket/sign")
    Observable<SignListResp> getSignList();


    @GET("/app/ticket/ticketlist")
    Observable<GetTicketList> getTicketList(@Query("type") Integer type,@Query("page")Integer page);


    /**
     * Returns a transaction id that getRechargeState can later poll at /v12/jump/payst.
     */
    @GET("/v12/Jump/index")
    Observable<TransIdResp> getTransid(@Query("money") String money, @Query("book_id") int book_id);

    @GET("/app/rank/index?shuffle=1")
    Observable<GetJingxuanResp> getJingxuan();

    @GET("/app/rank/girl?shuffle=1")
    Observable<GetNvshengResp> getNvsheng();

    @GET("/app/rank/boy?shuffle=1")
    Observable<GetNanshengResp> getNansheng();

// 男生更多和女生更多
    @GET("/app/rank/girl?length=4")
    Observable<BookListResp> getNvsheng(@Query("type") Integer type, @Query("page") Integer page);

    /**
     * Overloads the no-argument getNansheng in the same way, so the parameter list decides which
     * of the two endpoints a call reaches.
     */
    @GET("/app/rank/boy?length=4")
    Observable<BookListResp> getNansheng(@Query("type") Integer type, @Query("page") Integer page);

    //书籍专区
    @GET("/app/rank/bookArea")
    Observable<ZoneResp> getZone(@Query("type") Integer type);

    //书籍专区更多
    @GET("/app/rank/bookBlock?length=10")
    Observable<BookListResp> getZoneMore(@Query("type") Integer type, @Query("page") Integer page);

    @GET("v13/rank/freebookall")
    Observable<BookListResp> getFreebookallResp(@Query("page") int page);


    @GET("v13/rank/bookFree")
    Observable<GetbookFreeResp> getbookFreeResp();

    @GET("v13/rank/bookFinished")
    Observable<GetbookFinishedResp> getbookFinishedResp();

    /**
     * The fixed type=1 in the path separates favourite topics from myFavorBookList, which sends
     * type=0 to the same path.
     */
    @GET("v13/user/myfavorite?type=1")
    Observable<MyFavoriteTopicResp> myFavorBookTopic(@Query("page") int page);

    @GET("v13/user/myfavorite?type=0")
    Observable<MyFavoriteBookListResp> myFavorBookList(@Query("page") int page);

    /**
     * All three values are primitive ints, so they are always sent, zero included. The meaning of
     * status and type is set by the server.
     */
    @GET("v13/circle/favorite")
    Observable<Base> favorBookList(@Query("id") int id, @Query("status") int status, @Query("type") int type);

    /** One week's picks (WeeklyDetailActivity), by the week's id. */
    @GET("v13/rank/weeklyRecommend")
    Observable<WeeklyRecommendResp> getWeeklyRecommend(@Query("sid") int sid);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    @GET("v13/circle/lists")
    Observable<HotTopicListResp> getHotTopicListResp(@Query("page") int page);

    @GET("v13/circle/details")
    Observable<HotTopicDetailsResp> getHotTopicDetailsResp(@Query("sid") int sid);

    @GET("v13/vipbook/index")
    Observable<GetVipResp> getVipResp();

    @GET("v13/user/uservipst")
    Observable<GetVipStResp> getVipStResp();

    /**
     * Uses the same content path as getChapter but as an Observable. The extra length parameter is
     * sent along with the chapter index.
     */
    @GET("/v13/read/content")
    Observable<BuySomeChapterResp> buySomeChapter(@Query("book_id")Integer book_id,@Query("index")Integer index,@Query("buy_this_chapter")Integer buy_this_chapter,@Query("length")Integer length);

    @GET("/app/comment/agree")
    Observable<Base> commentAgree(@Query("book_id")Integer book_id,@Query("cid")Integer cid);

    @GET("/app/comment/hotCommnet")
    Observable<GetCommentsResp> getHotComments(@Query("book_id")Integer bookId);

    @GET("/app/comment/newsCommnet")
    Observable<GetCommentsResp> getNewComments(@Query("book_id")Integer book_id,@Query("cid")Integer cid);

    /**
     * Any of the four Integer fields left null is dropped from the form body. Only content can be
     * sent as a string.
     */
    @FormUrlEncoded
    @POST("/app/comment/postComment")
    Observable<Base> postComment(@Field("book_id") Integer book_id, @Field("content") String content,
                                 @Field("cid") Integer cid, @Field("uid") Integer uid, @Field("star") Integer star
    );

    /**
     * Polls a recharge by its transaction id. getRechargeStatewx asks the same question under
     * /v12/pay instead of /v12/jump.
     */
    @GET("/v12/jump/payst")
    Observable<RechargeStateResp> getRechargeState(@Query("trans_id") String transId);


    @GET("/v12/pay/payst")
    Observable<RechargeStateResp> getRechargeStatewx(@Query("trans_id") String transId);

    /**
     * Without a leading slash this resolves under the base URL's path, unlike the slash-prefixed
     * /config.
     */
    @GET("config/devActive")
    Observable<Base> devActive();


    /**
     * The elapsed reading time is sent as a plain int in the query, in whatever unit the caller
     * uses.
     */
    @GET("v12/ticket/saveReadtimelen")
    Observable<ReadtimelenResp> saveReadtimelen(@Query("timelen") int timelen);

    @GET("/v12/ticket/taskList")
    Observable<TaskListResp> taskList(@Query("type") int type);


    @GET("v13/push/savepush")
    Observable<Base> savePush(@Query("type") int type);

    @GET("/v12/ticket/taskweekList")
    Observable<TaskListResp> taskweekList();

    /**
     * Posts a raw Map body like the /app/search methods, but to the v12 search path, and reads
     * SearchResults.
     */
    @POST("/v12/search")
    Observable<SearchResults>  search(@Body Map map);



    /**
     * Five primitive ints make up the query, so a zero for cate_id or st is sent explicitly rather
     * than left out.
     */
    @GET("v13/category/bookCate")
    Observable<BookCateResp> getBookCateResp(@Query("type") int type,@Query("cate_id") int cate_id,@Query("st") int st,@Query("page") int page,@Query("book_type") int book_type);



    @GET("v13/category/subcate")
    Observable<BookSTypeResp> getBookSTypeResp(@Query("type") int type);

    /**
     * Fetches one book list by the bid taken from the list square, which getBookListSquareResp
     * pages through by page and type.
     */
    @GET("v13/circle/bookDetails")
    Observable<BookListDetailResp> getBookListDetail(@Query("bid") int bid);

    @GET("v13/circle/bookslist")
    Observable<BookListSquareResp> getBookListSquareResp(@Query("page") int page,@Query("type") int type);

}

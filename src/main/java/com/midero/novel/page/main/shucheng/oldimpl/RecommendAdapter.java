/*
 * Drives a three-column RecyclerView grid of book recommendations from one ordered XList of keyed
 * entries. The constructor installs the grid layout, inflates the single banner header and lays
 * down every entry in display order. setRecommend fills six list slots from a
 * Recommends.Recommend, capping each at six or three books, and setGuessList or appendGuessList
 * fill the last slot; each ends with notifyDataSetChanged. getItemViewType turns an entry's key
 * into a holder type by keeping its last four digits. Footer clicks either rotate a section's
 * backing list and refill that section, or open a zone activity.
 */
package com.midero.novel.page.main.shucheng.oldimpl;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.midero.novel.R;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.Recommends;
import com.midero.novel.bean.SlideInfo;
import com.midero.novel.commonViews.BannerView;
import com.midero.novel.commonViews.CateTitleView;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.zone.ZoneActivity;
import com.midero.novel.utils.XList;
import com.midero.novel.utils.ImageLoaderHelper;

import java.util.List;

/**
 * 
 * 1}推荐数据有6个section，另有猜你喜欢列表  小封面，封面信息，每个部分来自不同的数据源
 * 2}4个底部刷新按钮 2个进入专区的按钮
 * 3}内部有一个header 显示banner
 */

public class RecommendAdapter extends RecyclerView.Adapter {

    //容器数据的唯一Key
    public static final int GUESS_LIST_KEY = 70003;

    /**
     * The last data passed to setRecommend. The refresh footers rotate its lists in place and
     * refill sections from it, and they do nothing while it is null.
     */
    private Recommends.Recommend recommend;


    //各section条目的Key，后四位对应view type
    public static final int TODAY_HEADER_KEY = 10000;
    public static final int TODAY_TITLE_KEY = 10001;
    /**
     * A key ending in 0002 maps to TYPE_BOOK, so this section shows small one-span covers, three
     * per row. Keys ending in 0003, like the hot list's, map to TYPE_BOOK_INFO and take a full row
     * each.
     */
    public static final int TODAY_LIST_KEY = 10002;
    /**
     * Ends in 0005, so its type is TYPE_FOOTER_REFRESH. FooterHolder.onClick compares the full key
     * to tell which section's list to rotate.
     */
    public static final int TODAY_REFRESH_KEY = 10005;

    public static final int HOT_HEADER_KEY = 20000;
    public static final int HOT_TITLE_KEY = 20001;
    public static final int HOT_LIST_KEY = 20003;
    public static final int HOT_REFRESH_KEY = 20005;


    public static final int BOY_HEADER_KEY = 30000;
    public static final int BOY_TITLE_KEY = 30001;
    public static final int BOY_LIST_KEY = 30002;
    /**
     * Ends in 0006, so its type is TYPE_FOOTER_ZONE. The boy and girl sections share that type, so
     * the footer reads the full key to pick its text and its target zone.
     */
    public static final int BOY_ZONE_KEY = 30006;

    public static final int BOY_END_HEADER_KEY = 40000;
    public static final int BOY_END_TITLE_KEY = 40001;
    public static final int BOY_END_LIST_KEY = 40003;
    public static final int BOY_END_REFRESH_KEY = 40005;

    public static final int GIRL_HEADER_KEY = 50000;
    public static final int GIRL_TITLE_KEY = 50001;
    public static final int GIRL_LIST_KEY = 50002;
    public static final int GIRL_ZONE_KEY = 50006;

    public static final int GIRL_END_HEADER_KEY = 60000;
    public static final int GIRL_END_TITLE_KEY = 60001;
    public static final int GIRL_END_LIST_KEY = 60003;
    public static final int GIRL_END_REFRESH_KEY = 60005;

    public static final int GUESS_HEADER_KEY = 70000;
    public static final int GUESS_TITLE_KEY = 70001;

    /**
     * Types are what remains of a key once its ten-thousands digit is dropped. The header entry is
     * added under key 0, which maps straight to TYPE_HEADER.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_BOOK = 2;
    private static final int TYPE_BOOK_INFO = 3;
    private static final int TYPE_FOOTER = 4;
    private static final int TYPE_FOOTER_REFRESH = 5;
    private static final int TYPE_FOOTER_ZONE = 6;

    /**
     * Ordered entries for the whole list. Each position carries a full key, read by getItemType,
     * and an item, read by getItem, and its size is the adapter's item count.
     */
    private final XList sections = new XList();

    /**
     * Inflated once in setupHeader, so every header holder wraps this same view.
     */
    private View headerView;
    private HeaderHolder headerHolder;


    private RecyclerView recyclerView;
    private Context context;

    public RecommendAdapter(Context context, RecyclerView recyclerView){
        // Both are used straight away: the layout manager is set on recyclerView, and the header
        // is inflated with context.
        if(context == null || recyclerView == null){
            throw new RuntimeException("\u4e0d\u80fd\u4e3a\u7a7a");
        }

        this.context = context;
        this.recyclerView = recyclerView;
        // Layout and header come before the entries, because a TYPE_HEADER holder needs headerView
        // to already exist.
        setupLayoutManager();
        setupHeader();
        // The order of these calls fixes the display order: header, then a title, a list slot and
        // a footer for each section, ending with the guess title and list, which have no footer.
        // Every list slot starts as null until data arrives.
        sections.add(TYPE_HEADER,new Object());
        sections.add(TODAY_TITLE_KEY,"\u7cbe\u54c1\u70ed\u63a8");
        sections.putAll(TODAY_LIST_KEY,null);
        sections.add(TODAY_REFRESH_KEY,new Object());

        sections.add(HOT_TITLE_KEY,"\u7cbe\u54c1\u65b0\u4e66");
        sections.putAll(HOT_LIST_KEY,null);
        sections.add(HOT_REFRESH_KEY,new Object());

        sections.add(BOY_TITLE_KEY,"\u8d85\u5f3a\u7537\u9891");
        sections.putAll(BOY_LIST_KEY,null);
        // The boy and girl sections end with a zone footer instead of a refresh footer, so their
        // lists are never rotated.
        sections.add(BOY_ZONE_KEY,new Object());


        sections.add(BOY_END_TITLE_KEY,"\u7537\u9891\u5b8c\u7ed3\u597d\u4e66");
        sections.putAll(BOY_END_LIST_KEY,null);
        sections.add(BOY_END_REFRESH_KEY,new Object());

        sections.add(GIRL_TITLE_KEY,"\u6700\u7f8e\u5973\u9891");
        sections.putAll(GIRL_LIST_KEY,null);
        sections.add(GIRL_ZONE_KEY,new Object());

        sections.add(GIRL_END_TITLE_KEY,"\u5973\u9891\u5b8c\u7ed3\u597d\u4e66");
        sections.putAll(GIRL_END_LIST_KEY,null);
        sections.add(GIRL_END_REFRESH_KEY,new Object());

        sections.add(GUESS_TITLE_KEY,"\u731c\u4f60\u559c\u6b22");
        sections.putAll(GUESS_LIST_KEY,null);
    }

    /**
     * Keeps a reference, fills every list slot except the guess list, then redraws once.
     */
    public void setRecommend(Recommends.Recommend recommend) {
        this.recommend = recommend;
        fillTodaySection();
        fillHotSection();
        fillBoySection();
        fillBoyEndSection();
        fillGirlSection();
        fillGirlEndSection();
        notifyDataSetChanged();
    }

    private void fillTodaySection(){
        if(recommend == null)return;
        // Passes at most six books, as a subList view of the first six; a shorter or null list is
        // passed as is. With 8 books, items 0 to 5 show, and after a refresh rotates by 6 the list
        // starts with items 6, 7, 0, 1, 2, 3.
        if(recommend.today != null && recommend.today.size() > 6){
            sections.putAll(TODAY_LIST_KEY,recommend.today.subList(0,6));
        }else{
            sections.putAll(TODAY_LIST_KEY,recommend.today);
        }
    }

    private void fillHotSection(){
        if(recommend == null)return;
        // Same capping as the today section but at three books, matching the three-step rotation
        // in the refresh footer.
        if(recommend.hot != null && recommend.hot.size() > 3){
            sections.putAll(HOT_LIST_KEY,recommend.hot.subList(0,3));
        }else{
            sections.putAll(HOT_LIST_KEY,recommend.hot);
        }
    }

    private void fillBoySection(){
        if(recommend == null)return;
        // Capped at six like today, but this section ends in a zone footer, so nothing rotates its
        // list.
        if(recommend.boy != null && recommend.boy.size() > 6){
            sections.putAll(BOY_LIST_KEY,recommend.boy.subList(0,6));
        }else{
            sections.putAll(BOY_LIST_KEY,recommend.boy);
        }
    }

    private void fillBoyEndSection(){
        if(recommend == null)return;
        if(recommend.boy_end != null && recommend.boy_end.size() > 3){
            sections.putAll(BOY_END_LIST_KEY,recommend.boy_end.subList(0,3));
        }else{
            sections.putAll(BOY_END_LIST_KEY,recommend.boy_end);
        }
    }

    private void fillGirlSection(){
        if(recommend == null)return;
        if(recommend.girl != null && recommend.girl.size() > 6){
            sections.putAll(GIRL_LIST_KEY,recommend.girl.subList(0,6));
        }else{
            sections.putAll(GIRL_LIST_KEY,recommend.girl);
        }
    }
    private void fillGirlEndSection(){
        if(recommend == null)return;
        if(recommend.girl_end != null && recommend.girl_end.size() > 3){
            sections.putAll(GIRL_END_LIST_KEY,recommend.girl_end.subList(0,3));
        }else{
            sections.putAll(GIRL_END_LIST_KEY,recommend.girl_end);
        }
    }

    /**
     * Hands the guess books to putAll; unlike setRecommend it leaves the other sections alone.
     */
    public void setGuessList(List<Books.Book> guessList){
        sections.putAll(GUESS_LIST_KEY,guessList);
        notifyDataSetChanged();
    }
    /**
     * Hands further guess books to addAll, then redraws the whole list.
     */
    public void appendGuessList(List<Books.Book> guessList){
        sections.addAll(GUESS_LIST_KEY,guessList);
        notifyDataSetChanged();
    }

    private void setupLayoutManager(){
        // Three columns: a TYPE_BOOK entry takes one column, so three small covers share a row,
        // and every other type spans all three.
        GridLayoutManager layoutManager = new GridLayoutManager(context,3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                //是内容就占空间1，其他3
                if(getItemViewType(position) == TYPE_BOOK){
                    return 1;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupHeader(){
        // Inflated against recyclerView with attachToRoot false, so it gets the list's layout
        // params but is attached later by the RecyclerView through a header holder.
        headerView = LayoutInflater.from(context).inflate(R.layout.view_sc_header,recyclerView,false);
        BannerView bannerView =  (BannerView)headerView.findViewById(R.id.view_banner);
        bannerView.setItemEventListener(new BannerView.OnBannerItemClickListener<SlideInfo>() {
            @Override
            public void onItemClick(SlideInfo info, int index) {
                // Slides without a url are ignored.
                if(TextUtils.isEmpty(info.url)){
                    return;
                }
                // Opens the url with ACTION_VIEW. Any exception, such as no activity being able to
                // handle the intent, is swallowed, so a bad slide does not crash the page.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(info.url);
                    intent.setData(content_url);
                    context.startActivity(intent);
                } catch (Exception e) {
                    return;
                }
            }
        });
        bannerView.setItemViewCreator(new BannerView.BannerViewCreator<SlideInfo>() {
            @Override
            public View createView(SlideInfo data) {
                // Each slide is a new full-size image stretched with FIT_XY. A null slide still
                // returns an empty view, so the pager always gets a page.
                SimpleDraweeView imageview = new SimpleDraweeView(context);
                imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                params.width = ViewPager.LayoutParams.MATCH_PARENT;
                params.height = ViewPager.LayoutParams.MATCH_PARENT;
                imageview.setLayoutParams(params);
                if(data != null){
                    ImageLoaderHelper.INSTANCE.load(imageview, data.image);
                }
                return imageview;
            }
        });
    }

    @Override
    public int getItemCount(){
        return sections.size();
    }


    /*
    万0 千0 百x 十x个x
0 - 9999 返回 千百十个的 0-9999
10000 - 20000 返回 千百十个的 0-9999 实现的方式先截断最高位
     */
    @Override
    public int getItemViewType(int position){

        // Example: for the zone key 50006, 50006 times 0.0001 truncates to 5, and 50006 minus
        // 50000 leaves 6, which is TYPE_FOOTER_ZONE. The header key 0 stays 0.
        int realKey = sections.getItemType(position);
        return realKey - ((int)(realKey * 0.0001)) * 10000;
    }

    /**
     * The holder of the one header view, made on first use; the page starts and stops the banner
     * through it.
     */
    public HeaderHolder getHeaderHolder(){
        // This holder wraps the same headerView as the holders built in createHolder, but it is a
        // separate instance.
        if(headerHolder == null){
            headerHolder = new HeaderHolder(headerView);
        }
        return headerHolder;
    }

    public BannerView<SlideInfo> getBannerView(){
        // Looks the banner up in the shared header view on every call; the header holder's onShow
        // and onDismiss go through here.
        return (BannerView<SlideInfo>)headerView.findViewById(R.id.view_banner);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int type){
        return createHolder(parent, type);
    }


    /**
     * Picks a layout by view type. All three footer types share one layout and differ only in what
     * FooterHolder.bind shows. A type outside 0 to 6 returns null.
     */
    public BaseHolder createHolder(ViewGroup parent, int type){
        BaseHolder holder = null;
        if(type == TYPE_HEADER){
            holder = new HeaderHolder(headerView);
        }else if(type == TYPE_TITLE){
            holder = new TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_sc_title1,parent,false));
        }else if(type == TYPE_BOOK){
            holder = new BookHolder(LayoutInflater.from(context).inflate(R.layout.item_short,parent,false));
        }else if(type == TYPE_BOOK_INFO){
            holder = new BookInfoHolder(LayoutInflater.from(context).inflate(R.layout.item_book_info,parent,false));
        }else if(type == TYPE_FOOTER){
            holder = new FooterHolder(LayoutInflater.from(context).inflate(R.layout.view_sc_footer,parent,false));
        }else if(type == TYPE_FOOTER_REFRESH){
            holder = new FooterHolder(LayoutInflater.from(context).inflate(R.layout.view_sc_footer,parent,false));
        }else if(type == TYPE_FOOTER_ZONE){
            holder = new FooterHolder(LayoutInflater.from(context).inflate(R.layout.view_sc_footer,parent,false));
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindHolder((BaseHolder)holder,position);
    }
    public void bindHolder(BaseHolder holder, int position){
        // Each holder casts the item to what its type expects: a String for titles and a
        // Books.Book for both book rows. Header and footers ignore it.
        holder.bind(sections.getItem(position));
    }

    abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
        abstract void bind(Object object);
    }

    class HeaderHolder extends BaseHolder{

        public HeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(Object model){

        }

        // The banner turns only while the page is shown.
        public void onShow(){
            getBannerView().startAutoPlay();
        }

        public void onDismiss(){
            getBannerView().stopAutoPlay();
        }
    }


    class TitleHolder extends BaseHolder{

        CateTitleView titleView;

        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (CateTitleView)itemView.findViewById(R.id.tv_sc_title);
            // The title leader takes the primary color from the context's theme, resolved once per
            // holder.
            titleView.setLeaderColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, context.getTheme()));
        }

        @Override
        void bind(Object model) {
            // Title items are the Strings added in the constructor.
            String title = (String)model;
            titleView.setTitle(title);
        }
    }

    public class BookInfoHolder extends BaseHolder implements View.OnClickListener {

        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView authorView;
        private TextView introView;
        private TextView cateNameView;
        private TextView statusView;
        private Books.Book book;

        public BookInfoHolder(View itemView) {
            super(itemView);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.iv_book_icon);
            titleView = (TextView) itemView.findViewById(R.id.tv_book_title);
            authorView = (TextView) itemView.findViewById(R.id.tv_book_author);
            introView = (TextView) itemView.findViewById(R.id.tv_book_intro);
            cateNameView = (TextView) itemView.findViewById(R.id.tv_book_cate_name);
            statusView = (TextView) itemView.findViewById(R.id.tv_book_status);
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(Object model) {
            // A null item returns early, leaving the views and the stored book unchanged.
            if(model == null)return;
            book = (Books.Book)model;
            ImageLoaderHelper.INSTANCE.load(coverView,book.cover);
            titleView.setText(book.book_name);
            authorView.setText(book.author);
            introView.setText(book.intro);
            cateNameView.setText(book.cate_name);
            // An empty category uses INVISIBLE rather than GONE, so it keeps its space and the row
            // layout does not shift.
            if(TextUtils.isEmpty(book.cate_name)){
                cateNameView.setVisibility(View.INVISIBLE);
            }else{
                cateNameView.setVisibility(View.VISIBLE);
            }
            // Status 0 gets one label, and any other value gets the second.
            if(book.status == 0){
                statusView.setText("\u8fde\u8f7d");
            }else{
                statusView.setText("\u5b8c\u7ed3");
            }
        }

        @Override
        public void onClick(View v) {
            // book is set by bind, so before the first non-null bind a click does nothing. context
            // must be an Activity here, or the cast throws ClassCastException.
            if(book == null)return;
            BookDetailActivity.start((Activity)context,book.book_id);
        }
    }

    public class BookHolder extends BaseHolder implements View.OnClickListener {

        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView authorView;
        Books.Book book;

        public BookHolder(View itemView) {
            super(itemView);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.iv_short_icon);
            titleView = (TextView) itemView.findViewById(R.id.tv_short_book_name);
            authorView = (TextView) itemView.findViewById(R.id.tv_short_author);
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(Object model) {
            if(model == null)return;
            // Kept for onClick, which opens the detail page for this book's id.
            book = (Books.Book)model;
            ImageLoaderHelper.INSTANCE.load(coverView,book.cover);
            titleView.setText(book.book_name);
            authorView.setText(book.author);
        }

        @Override
        public void onClick(View v) {
            if(book == null)return;
            BookDetailActivity.start((Activity)context,book.book_id);
        }
    }

    class FooterHolder extends BaseHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        View footerContainer;

        public FooterHolder(View itemView) {
            super(itemView);

            textView = (TextView)itemView.findViewById(R.id.tv_foot);
            imageView = (ImageView)itemView.findViewById(R.id.iv_foot);

            footerContainer = itemView.findViewById(R.id.mFootTopContainer);
            itemView.setOnClickListener(this);
        }

        @Override
        void bind(Object model) {
            // All three footer types use this holder, so the view type decides what to show. Plain
            // TYPE_FOOTER hides the top container entirely.
            switch (getItemViewType()) {
                case TYPE_FOOTER:
                    footerContainer.setVisibility(View.GONE);
                    break;
                case TYPE_FOOTER_REFRESH:
                    footerContainer.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setText("\u6362\u4e00\u6362");
                    break;
                case TYPE_FOOTER_ZONE:

                    footerContainer.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    // Both zone footers share TYPE_FOOTER_ZONE, so the full key at this adapter
                    // position picks the text.
                    int actualKey = sections.getItemType(getAdapterPosition());
                    if (actualKey == BOY_ZONE_KEY) {
                        textView.setText("\u8fdb\u5165\u7537\u751f\u4e13\u533a");
                    } else if (actualKey == GIRL_ZONE_KEY) {
                        textView.setText("\u8fdb\u5165\u5973\u751f\u4e13\u533a");
                    }
                    imageView.setVisibility(View.GONE);
                    break;
            }
            // The refresh icon is set for every footer type, even where it is hidden.
            imageView.setImageResource(R.drawable.sc_refresh);
        }

        @Override
        public void onClick(View v) {

            switch (getItemViewType()){
                case TYPE_FOOTER_REFRESH:{
                    // Refreshing needs the recommend data. Before setRecommend the click returns
                    // without spinning the icon.
                    if(recommend == null)return;

                    // Each branch rotates the backing list by the number of books that section
                    // shows (six for today, three for the others). It then refills the section,
                    // because the rotation changes the list in place and the slot must be filled
                    // again to show the new leading books.
                    int actualKey = sections.getItemType(getAdapterPosition());
                    if(actualKey == TODAY_REFRESH_KEY){
                        rotateList(recommend.today,6);
                        fillTodaySection();
                        notifyDataSetChanged();
                    }else if(actualKey == HOT_REFRESH_KEY){
                        rotateList(recommend.hot,3);
                        fillHotSection();
                        notifyDataSetChanged();
                    }else if(actualKey == BOY_END_REFRESH_KEY){
                        rotateList(recommend.boy_end,3);
                        fillBoyEndSection();
                        notifyDataSetChanged();
                    }else if(actualKey == GIRL_END_REFRESH_KEY){
                        rotateList(recommend.girl_end,3);
                        fillGirlEndSection();
                        notifyDataSetChanged();
                    }
                    // Spins the icon one full turn over 800 ms. This runs even when the key
                    // matched no branch.
                    ObjectAnimator.ofFloat(imageView, "rotation", 0f,360f).setDuration(800).start();
                    break;
                }

                case TYPE_FOOTER_ZONE:{
                    // Opens the zone for the section this footer closes; the cast requires context
                    // to be an Activity.
                    int actualKey = sections.getItemType(getAdapterPosition());
                    if(actualKey == BOY_ZONE_KEY){
                        ZoneActivity.Companion.invoke((Activity)context,ZoneActivity.BOY_ZONE);//男频
                    }else if(actualKey == GIRL_ZONE_KEY){
                        ZoneActivity.Companion.invoke((Activity)context,ZoneActivity.GIRL_ZONE);
                    }
                    break;
                }
            }
        }
    }

    //把列表前count个元素移到末尾
    private void rotateList(List list, int count){
        // Example: [a, b, c, d] with count 3 becomes [d, a, b, c]. When count exceeds the size the
        // moves wrap around, so [a, b] with count 3 ends as [b, a]. Empty lists are skipped
        // because remove(0) would throw on them, and the list must support add and remove.
        if(list == null || list.size() == 0)return;
        for(int i=0;i<count;i++){
            list.add(list.remove(0));
        }
    }
}

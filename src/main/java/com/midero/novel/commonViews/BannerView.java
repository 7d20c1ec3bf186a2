/*
 * Shows items as an endlessly swiping ViewPager carousel with a dot indicator and optional
 * auto-play. setData feeds the inner adapter, which reports Integer.MAX_VALUE pages for two or
 * more items and maps each page to an item by modulo. Page views come from the caller's creator,
 * and clicks go to the caller's listener. The indicator holds normal dots plus one shared selected
 * dot, which is moved to the current slot on each page change. Auto-play reposts itself every 5
 * seconds on the pager and pauses while a finger is down.
 */
package com.midero.novel.commonViews;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midero.novel.R;
import com.midero.novel.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BannerView<T> extends RelativeLayout {

    public interface OnBannerItemClickListener<T> {
        void onItemClick(T item, int realPosition);
    }

    public interface BannerViewCreator<T> {
        View createView(T item);
    }

    private ViewPager viewPager;//管理view的ViewPager
    private LinearLayout indicatorContainer;
    private ImageView indicatorDot;
    @DrawableRes
    private int selectedDotRes;
    @DrawableRes
    private int normalDotRes;

    private boolean isPlaying = false;//是否自动轮播

    private boolean canSchedule = true;//是否可以开始新的调度

    /**
     * 设置数据源
     */
    public void setData(List<T> items) {
        // A null list is treated as empty; setDotCount still shows at least one dot.
        int dotCount = items == null ? 0 : items.size();
        setDotCount(dotCount);

        // The adapter is set once in initView, so this cast holds; setItems copies the list and
        // jumps to a starting page.
        BannerPagerAdapter bannerPagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
        bannerPagerAdapter.setItems(items);
    }

    public List<T> getData() {
        BannerPagerAdapter bannerPagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
        // Returns the adapter's internal list, so changes made through it bypass
        // notifyDataSetChanged and the dot count.
        return bannerPagerAdapter.items;
    }

    /**
     * 设置Item视图的创建器
     */
    public void setItemViewCreator(BannerViewCreator creator) {
        BannerPagerAdapter bannerPagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
        bannerPagerAdapter.setViewCreator(creator);
    }

    /**
     * 设置Item的点击监听器
     */
    public void setItemEventListener(OnBannerItemClickListener listener) {
        BannerPagerAdapter bannerPagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
        bannerPagerAdapter.setClickListener(listener);
    }

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_banner, this, true);
        viewPager = findView(R.id.view_cb_vp);
        //初始化tab
        indicatorContainer = findView(R.id.view_cb_indicator);

        viewPager.setAdapter(new BannerPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The current item can be far beyond the item count; setSelectedDotPos reduces it
                // by modulo.
                int pos = viewPager.getCurrentItem();
                setSelectedDotPos(pos);
            }
        });
    }

    /**
     * Each run advances one page and posts the next run, forming a single chain; once isPlaying is
     * false the chain ends and canSchedule is reset so startAutoPlay can begin a new one.
     */
    private void scheduleNextPage() {
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    if (viewPager.getAdapter().getCount() > 0) {
                        // With more than one item the count is Integer.MAX_VALUE, so this just
                        // moves to the next page; with one item the count is 1 and the pager stays
                        // on page 0.
                        viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount());
                    }
                    scheduleNextPage();
                } else {
                    canSchedule = true;
                }
            }
        }, 5000);
    }

    public void startAutoPlay() {
        isPlaying = true;
        // canSchedule stays false while a chain is pending, so repeated calls, such as one on
        // every touch release, never start a second chain; a stopped chain that has not fired yet
        // sees isPlaying true again and continues.
        if (canSchedule) {
            canSchedule = false;
            scheduleNextPage();
        }
    }

    public void stopAutoPlay() {
        // This only clears the flag; the run already posted still fires once, up to 5 seconds
        // later, and then ends the chain.
        isPlaying = false;
    }

    /**
     * 接管口了view的拦截处理事件，以便自动轮播图暂停和启动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks the parent not to intercept any part of this gesture, so swipes stay with the
        // pager.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                stopAutoPlay();
                break;
            // Release and cancel both start auto-play, even if it was not running before the
            // touch.
            case MotionEvent.ACTION_UP:
                startAutoPlay();
                break;
            case MotionEvent.ACTION_CANCEL:
                startAutoPlay();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setDotCount(int dotCount) {
        // The selected dot is created once and reused, so its image is whatever selectedDotRes
        // held at the first setData.
        if (indicatorDot == null) {
            indicatorDot = createDot(true);
        }

        indicatorContainer.removeAllViews();
        // At least one dot is always present, so setSelectedDotPos never takes a modulo by zero.
        if (dotCount < 1) {
            dotCount = 1;
        }
        indicatorContainer.addView(indicatorDot);
        for (int i = 0; i < dotCount - 1; i++) {
            indicatorContainer.addView(createDot(false));
        }
    }

    private ImageView createDot(boolean select) {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(6),
                ScreenUtils.dpToPx(6));
        lp.leftMargin = ScreenUtils.dpToPx(5);
        lp.rightMargin = ScreenUtils.dpToPx(5);
        imageView.setLayoutParams(lp);
        if (select) {
            imageView.setImageResource(selectedDotRes);
        } else {
            imageView.setImageResource(normalDotRes);
        }
        return imageView;
    }

    private void setSelectedDotPos(int viewIndex) {
        // Example: with 3 dots and page 401, pos is 401 % 3 = 2; removing the selected dot and
        // reinserting it at index 2 shifts the normal dots so that it sits in that slot.
        int pos = viewIndex % indicatorContainer.getChildCount();

        indicatorContainer.removeView(indicatorDot);
        indicatorContainer.addView(indicatorDot, pos);
    }

    private <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    /**
     * Only dots created afterwards use these images, so call this before setData.
     */
    public void setIndicator(@DrawableRes int selectedDotRes, @DrawableRes int normalDotRes) {
        this.selectedDotRes = selectedDotRes;
        this.normalDotRes = normalDotRes;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    class BannerPagerAdapter<T> extends PagerAdapter {

        private BannerViewCreator viewCreator;
        private OnBannerItemClickListener clickListener;
        /**
         * A copy owned by the adapter; setItems clears and refills it instead of keeping the
         * caller's list.
         */
        private final List<T> items = new ArrayList<>();

        private void setItems(List<T> items) {
            this.items.clear();

            if (items != null) {
                this.items.addAll(items);
            }

            notifyDataSetChanged();

            // The pager starts at page 401 % count. With several items the count is
            // Integer.MAX_VALUE, so it opens at page 401, which maps to item 401 % size, for
            // example item 2 of 3. With one item it opens at page 0.
            if (this.getCount() > 0) {
                getViewPager().setCurrentItem(401 % getCount());
            }
        }

        void setViewCreator(BannerViewCreator<T> creator) {
            this.viewCreator = creator;
        }

        void setClickListener(OnBannerItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int getCount() {
            // Two or more items give a practically endless page range, and the offset start page
            // leaves earlier pages to swipe back to; zero or one item gives the real count, so a
            // single item does not swipe.
            return items.size() > 1 ? Integer.MAX_VALUE : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            final T item = getItem(position);
            // Without a creator no view is added and null becomes the page key.
            if (viewCreator != null) {
                View ret = viewCreator.createView(item);
                ret.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null && items != null && items.size() > 0) {
                            // The item is captured when the page is built, but the reported
                            // position uses the list size at click time.
                            clickListener.onItemClick(item, position % items.size());
                        }
                    }
                });
                collection.addView(ret);
                return ret;
            } else {
                return null;
            }
        }

        T getItem(int position) {
            if (items == null || items.size() == 0) {
                return null;
            }
            // Maps the virtual page back to a real index; for example, page 401 with 3 items gives
            // index 2.
            position = position % items.size();
            return items.get(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }
}

/*
 * Backs a two-page ViewPager whose pages are both inflated once, from the same layout, in the
 * constructor and then reused for the adapter's lifetime. The public refresh layouts and lists let
 * the owner attach data and listeners to each page directly.
 */
package com.midero.novel.page.main.paihang;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midero.novel.R;
import com.midero.novel.commonViews.RefreshLoadLayout;

public class RankPagerAdapter extends PagerAdapter {

    private final View pageOneView;
    private final View pageTwoView;

    public RefreshLoadLayout pageOneRefresh;
    public RecyclerView pageOneList;
    public RefreshLoadLayout pageTwoRefresh;
    public RecyclerView pageTwoList;

    public RankPagerAdapter(Activity activity) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // A null root means the layout is not attached here; the pager attaches it in
        // instantiateItem.
        pageOneView = layoutInflater.inflate(R.layout.paihang_item_viewpager, null);
        pageTwoView = layoutInflater.inflate(R.layout.paihang_item_viewpager, null);

        pageOneRefresh = (RefreshLoadLayout) pageOneView.findViewById(R.id.rll_ph);
        pageOneList = (RecyclerView) pageOneView.findViewById(R.id.rv_book);

        pageTwoRefresh = (RefreshLoadLayout) pageTwoView.findViewById(R.id.rll_ph);
        pageTwoList = (RecyclerView) pageTwoView.findViewById(R.id.rv_book);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Any position other than 0 maps to page two; getCount keeps positions to 0 and 1.
        if (position == 0) {
            view = pageOneView;
        } else {
            view = pageTwoView;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the field still holds it, so a later instantiateItem re-adds the
        // same instance with its state.
        container.removeView((View) object);
    }

}

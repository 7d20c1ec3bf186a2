/*
 * Inflates a title with a leader bar, reads the title text and leader color from XML attributes,
 * and offers setters to change both later. The leader color is applied by tinting its background,
 * which must be a GradientDrawable. setLeaderResource swaps that background entirely.
 */
package com.midero.novel.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midero.novel.R;

/**
 * Description：分类的标题view
 */

public class CateTitleView extends FrameLayout {

    private TextView titleView;
    private View leaderView;

    public CateTitleView(Context context) {
        this(context, null);
    }

    public CateTitleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CateTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {

        LayoutInflater.from(context).inflate(R.layout.view_cate_title, this, true);

        titleView = findViewById(R.id.tv_cate_title);
        leaderView = findViewById(R.id.view_leader);

        // Skipped when built from code; then the layout's defaults apply until a setter is called.
        if (attrs != null) {
            TypedArray attrNodes = context.obtainStyledAttributes(attrs, R.styleable.CateTitleView);
            // 索引1为标题属性，索引0为引导线颜色属性
            if (attrNodes.hasValue(R.styleable.CateTitleView_cateTitle)) {
                String title = attrNodes.getString(R.styleable.CateTitleView_cateTitle);
                titleView.setText(title);
            }
            if (attrNodes.hasValue(R.styleable.CateTitleView_cateLeaderColor)) {
                int color = attrNodes.getColor(R.styleable.CateTitleView_cateLeaderColor,
                        ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
                // Goes through setLeaderColor, so colors from XML and from code are applied the
                // same way.
                setLeaderColor(color);
            }

            attrNodes.recycle();
        }
    }

    public void setTitle(CharSequence title) {

        titleView.setText(title);
    }

    public void setTitleColor(int color) {

        titleView.setTextColor(color);
    }

    /**
     * mutate gives this view its own drawable state, so tinting does not change other views that
     * share the same background resource; the cast throws ClassCastException if the background is
     * not a GradientDrawable.
     */
    public void setLeaderColor(int color) {

        ((GradientDrawable) leaderView.getBackground().mutate()).setColor(color);
    }

    /**
     * Replaces the leader background; a later setLeaderColor works only if the new resource
     * produces a GradientDrawable.
     */
    public void setLeaderResource(int resource) {

        leaderView.setBackgroundResource(resource);
    }

}

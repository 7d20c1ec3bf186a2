/*
 * Inflates a one-title bar and sets its text from the cateTitle attribute declared under the
 * CateTitleView styleable, so both views read the same XML attribute.
 */
package com.midero.novel.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midero.novel.R;

/**
 * Description：分类底部标题view
 */

public class CateBottomView extends FrameLayout {

    private TextView titleView;

    public CateBottomView(Context context) {
        this(context, null);
    }

    public CateBottomView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CateBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {

        LayoutInflater.from(context).inflate(R.layout.view_cate_bottom, this, true);

        titleView = findViewById(R.id.tv_cate_title);

        // When built from code there are no attributes, and the title keeps the text defined in
        // the layout.
        if (attrs != null) {
            TypedArray attrNodes = context.obtainStyledAttributes(attrs, R.styleable.CateTitleView);
            // 索引1为标题属性
            if (attrNodes.hasValue(R.styleable.CateTitleView_cateTitle)) {
                // The hasValue check keeps the layout's text when the attribute is absent, instead
                // of replacing it with null.
                String title = attrNodes.getString(R.styleable.CateTitleView_cateTitle);
                titleView.setText(title);
            }

            // TypedArray instances are pooled and must be recycled after they are read.
            attrNodes.recycle();
        }
    }

}

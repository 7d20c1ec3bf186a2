package com.midero.novel.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.novel.R;

/**
 * Title bar: left (back) icon, centered title, optional right icon or text.
 * In XML, android:src sets the left icon and android:text the title.
 */
public class TitleView extends FrameLayout {

    public interface OnClickLeftListener {
        void onClickLeft();
    }

    public interface OnClickRightListener {
        void onClickRight();
    }

    // Framework attrs read from the XML usage; must stay sorted by id (src < text).
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private ImageView leftView;
    private TextView contentView;
    private ImageView rightImageView;
    private TextView rightTextView;

    private OnClickLeftListener onClickLeftListener;
    private OnClickRightListener onClickRightListener;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attached to this FrameLayout. All four ids below must exist in view_title.
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        leftView = findViewById(R.id.iv_title_left);
        contentView = findViewById(R.id.tv_title_content);
        rightImageView = findViewById(R.id.iv_title_right);
        rightTextView = findViewById(R.id.tv_title_right);

        if (attrs != null) {
            // Index 0 is src and index 1 is text, following the order of ATTRS.
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            int leftRes = a.getResourceId(0, 0);
            // 0 means no src was given, so the layout's own left icon stays.
            if (leftRes != 0) {
                leftView.setImageResource(leftRes);
            }
            // Without a text attribute this is null, and the title stays empty.
            contentView.setText(a.getText(1));
            // The TypedArray must not be read after recycle.
            a.recycle();
        }

        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickLeftListener != null) {
                    onClickLeftListener.onClickLeft();
                }
            }
        });
        // One listener serves both right views, so the icon and the text reach the same callback.
        OnClickListener rightClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickRightListener != null) {
                    onClickRightListener.onClickRight();
                }
            }
        };
        rightImageView.setOnClickListener(rightClick);
        rightTextView.setOnClickListener(rightClick);
    }

    public void setOnClickLeftListener(OnClickLeftListener listener) {
        onClickLeftListener = listener;
    }

    public void setOnClickRightListener(OnClickRightListener listener) {
        onClickRightListener = listener;
    }

    /** Sets the centered title; null clears it. */
    public void setTitle(@Nullable CharSequence title) {
        contentView.setText(title);
    }

    /** The centered title TextView. */
    public TextView getContentView() {
        return contentView;
    }

    /** Replaces the left icon (a drawable or color resource; a transparent color hides it). */
    public void setLeftSrc(int resId) {
        leftView.setImageResource(resId);
    }

    /** Shows the right icon with the given resource. */
    public void setRightSrc(@DrawableRes int resId) {
        rightImageView.setImageResource(resId);
        // Nothing in this class hides the right icon again.
        rightImageView.setVisibility(VISIBLE);
    }

    /** Sets the right text; an empty or null text hides it. */
    public void setRightContent(@Nullable CharSequence content) {
        rightTextView.setText(content);
        // isEmpty covers both null and "".
        rightTextView.setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
    }
}

package com.midero.novel.page.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.novel.R;

/**
 * Settings row like SetItemView, plus a left icon, a title color and a tip view, built from
 * view_settings_item.
 */
public class SettingsItemView extends RelativeLayout {

    private ImageView icon, rightImage;
    private TextView title, desc;
    private View tipView;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // The child lookups below rely on this inflate attaching its views to this layout.
        LayoutInflater.from(context).inflate(R.layout.view_settings_item, this, true);

        icon = findViewById(R.id.iv_icon);
        title = findViewById(R.id.tv_title);
        rightImage = findViewById(R.id.iv_right);
        desc = findViewById(R.id.tv_desc);
        tipView = findViewById(R.id.viewTip);

        if (attrs != null) {
            // indices into R.styleable.SettingsItemView: 0 desc text, 1 left icon, 2 right icon,
            // 3 title text, 4 title color
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
            if (typedArray.hasValue(3)) {
                String text = typedArray.getString(3);
                title.setText(text);
            }
            if (typedArray.hasValue(4)) {
                // getInt reads the color as a raw ARGB integer, so the attribute must hold a color
                // value and not a resource reference.
                int color = typedArray.getInt(4, 0);
                title.setTextColor(color);
            }
            if (typedArray.hasValue(0)) {
                String text = typedArray.getString(0);
                desc.setText(text);
            }
            if (typedArray.hasValue(1)) {
                // Index 1 is the left icon; SetItemView never reads it.
                int drawableId = typedArray.getResourceId(1, 0);
                icon.setImageResource(drawableId);
            }
            if (typedArray.hasValue(2)) {
                int drawableId = typedArray.getResourceId(2, 0);
                rightImage.setImageResource(drawableId);
            }
            // Recycled once, after all five indices have been read.
            typedArray.recycle();
        }
    }

    public void setRightSrc(int drawableId) {
        rightImage.setImageResource(drawableId);
    }

    public void setTitle(String titleText) {
        title.setText(titleText);

    }

    public void setDesc(String descText) {
        desc.setText(descText);
    }

    public void setDescTypeface(Typeface typeface) {
        desc.setTypeface(typeface);
    }

    /**
     * Shows or hides the tip view; takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setviewTipVisibility(int visibility) {
        tipView.setVisibility(visibility);
    }
}

/*
 * Inflates a richer settings row with a left icon, a title, a description, a right image and a
 * small tip view. When the view comes from XML, its title, title colour, description and both
 * icons are read from the SettingsItemView attributes. Setters let code change the right image,
 * the texts, the description typeface and the tip's visibility later.
 */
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
        // Attaching to this layout lets the following findViewById calls find the row's children.
        // They return nothing if they run before the inflate.
        LayoutInflater.from(context).inflate(R.layout.view_settings_item, this, true);

        icon = findViewById(R.id.iv_icon);
        title = findViewById(R.id.tv_title);
        rightImage = findViewById(R.id.iv_right);
        desc = findViewById(R.id.tv_desc);
        tipView = findViewById(R.id.viewTip);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemTitle)) {
                String text = typedArray.getString(R.styleable.SettingsItemView_itemTitle);
                title.setText(text);
            }
            // Each attribute is applied only when hasValue says it is present, so any the layout
            // leaves out keep the inflated defaults.
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemTitleColor)) {
                // The raw integer is passed to setTextColor as an ARGB colour. The 0 default is
                // never used, because hasValue has already confirmed the attribute exists.
                int color = typedArray.getInt(R.styleable.SettingsItemView_itemTitleColor, 0);
                title.setTextColor(color);
            }
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemDesc)) {
                String text = typedArray.getString(R.styleable.SettingsItemView_itemDesc);
                desc.setText(text);
            }
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemLeftIcon)) {
                // The icons are stored as resource ids and passed to setImageResource, which loads
                // the drawable.
                int drawableId = typedArray.getResourceId(R.styleable.SettingsItemView_itemLeftIcon, 0);
                icon.setImageResource(drawableId);
            }
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemRightIcon)) {
                int drawableId = typedArray.getResourceId(R.styleable.SettingsItemView_itemRightIcon, 0);
                rightImage.setImageResource(drawableId);
            }
            // The TypedArray is recycled only after every attribute has been read from it.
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
     * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the tip view alone.
     */
    public void setviewTipVisibility(int visibility) {
        tipView.setVisibility(visibility);
    }
}

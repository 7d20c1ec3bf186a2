/*
 * Inflates a settings row with a title, a description and a right-hand image, and fills them from
 * XML attributes when the view is created from a layout. Code can change the same three views
 * afterwards through the setters.
 */
package com.midero.novel.page.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.novel.R;

public class SetItemView extends RelativeLayout {

    private TextView title, desc;
    private ImageView rightImage;

    public SetItemView(Context context) {
        this(context, null);
    }

    public SetItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Inflating with attachToRoot true puts the row's children inside this layout, so the
     * findViewById calls below search its own subtree. They must run after the inflate, or they
     * would find nothing.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_set_item, this, true);

        title = findViewById(R.id.tv_title);
        rightImage = findViewById(R.id.iv_right);
        desc = findViewById(R.id.tv_desc);

        // A view built in code has no attributes, so the XML defaults stay in place. Each hasValue
        // check does the same for any attribute the layout omits.
        if (attrs != null) {
            // This reads the SettingsItemView styleable but uses only its title, description and
            // right-icon attributes. The TypedArray is recycled once all three have been read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemTitle)) {
                String text = typedArray.getString(R.styleable.SettingsItemView_itemTitle);
                title.setText(text);
            }
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemDesc)) {
                String text = typedArray.getString(R.styleable.SettingsItemView_itemDesc);
                desc.setText(text);
            }
            if (typedArray.hasValue(R.styleable.SettingsItemView_itemRightIcon)) {
                int drawableId = typedArray.getResourceId(R.styleable.SettingsItemView_itemRightIcon, 0);
                rightImage.setImageResource(drawableId);
            }
            typedArray.recycle();
        }
    }

    /**
     * Expects a drawable resource id. The setters only work on a view that has already been
     * constructed, because the child views are bound in init.
     */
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
}

/*
 * Inflates its child layout into a vertical, centred LinearLayout and reads the optional title and
 * icon attributes once, at construction. After that, setChecked drives both the icon's selected
 * state and the title colour, and isSelected reports the stored flag.
 */
package com.midero.novel.page.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.novel.R;

/**
 * Bottom-bar tab: an icon over a title whose look follows the checked state set through
 * setChecked, not the View's own selected flag. In XML, app:tabViewIcon sets the icon (a
 * state-list drawable switches on the selected state) and app:tabViewTitle the title.
 */
public class TabView extends LinearLayout {
    private TextView titleView;
    private ImageView iconView;
    private boolean selected = false;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attachToRoot true, the inflated children are added under this view and the call
        // returns this view, so both lookups search those children.
        View root = LayoutInflater.from(context).inflate(R.layout.view_tab, this, true);
        titleView = (TextView) root.findViewById(R.id.tv_tab);
        iconView = (ImageView) root.findViewById(R.id.iv_tab);
        // Only the XML constructor passes attrs; a view built in code keeps whatever the inflated
        // layout defines for text and image.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabView);
            if (a.hasValue(R.styleable.TabView_tabViewTitle)) {
                String title = a.getString(R.styleable.TabView_tabViewTitle);
                titleView.setText(title);
            }
            if (a.hasValue(R.styleable.TabView_tabViewIcon)) {
                int icon = a.getResourceId(R.styleable.TabView_tabViewIcon, 0);
                iconView.setImageResource(icon);
            }
            // The TypedArray goes back to the pool here, so it must come after every read from it.
            a.recycle();
        }
    }

    /**
     * Selecting the icon lets a state-list drawable change its image, while the title colour is
     * set directly to one fixed colour when checked and another otherwise.
     */
    public void setChecked(boolean checked) {
        this.selected = checked;
        if (selected) {
            iconView.setSelected(true);
            titleView.setTextColor(Color.parseColor("#5297f7"));
        } else {
            iconView.setSelected(false);
            titleView.setTextColor(Color.parseColor("#9e9eae"));
        }
    }

    /**
     * Returns the flag set by setChecked rather than View's own selected state, so callers see the
     * tab's checked state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }
}

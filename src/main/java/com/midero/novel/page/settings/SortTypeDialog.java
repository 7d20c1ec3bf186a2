/*
 * Dialog for picking the book sort order, stored in AppPrefs as 1 or 2. It marks the stored choice
 * as selected when it is created. A click on either option saves that type, restyles both options
 * and notifies the optional listener. Every click, including the close button, dismisses the
 * dialog.
 */
package com.midero.novel.page.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.cache.AppPrefs;

public class SortTypeDialog extends Dialog implements View.OnClickListener {

    /**
     * These views are null until onCreate runs, which happens the first time the dialog is shown.
     */
    public ImageView closeButton;
    public TextView readRecentView, updateRecentView;
    private OnSortChangedListener listener;

    public SortTypeDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView. The transparent background
        // lets the layout's own shape show instead of the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sort_type);

        closeButton = findViewById(R.id.iv_close);
        readRecentView = findViewById(R.id.tv_read_recent);
        updateRecentView = findViewById(R.id.tv_update_recent);


        closeButton.setOnClickListener(this);
        readRecentView.setOnClickListener(this);
        updateRecentView.setOnClickListener(this);

        // The highlight is drawn from the stored preference, so reopening the dialog shows the
        // last saved choice.
        updateSortState();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View v) {

        // sort type 1 = recently read, 2 = recently updated
        switch (v.getId()) {
            case R.id.iv_close:
                break;
            case R.id.tv_read_recent:
                // The order matters: the type is saved, the options are restyled, and then the
                // listener is told. A listener such as SettingsActivity.updateSortDesc therefore
                // reads the new value.
                AppPrefs.setBookSortType(1);
                updateSortState();
                if (listener != null) {
                    listener.onChanged();
                }
                break;
            case R.id.tv_update_recent:
                AppPrefs.setBookSortType(2);
                updateSortState();
                if (listener != null) {
                    listener.onChanged();
                }
                break;
            default:
                break;
        }
        // Runs after the switch whatever was tapped, so both a selection and the close button
        // close the dialog.
        dismiss();
    }

    /**
     * Besides styling, this writes the type back, normalising any stored value other than 2 to 1;
     * for example, 0 becomes 1. Because onCreate calls it, simply opening the dialog can change
     * the stored preference. The selected option gets bg_sort_type_sel with common_bg text; the
     * other gets bg_sort_type_unsel with linkBlue text.
     */
    void updateSortState() {
        int sortType = AppPrefs.getBookSortType();

        if (sortType == 2) {
            readRecentView.setBackgroundResource(R.drawable.bg_sort_type_unsel);
            readRecentView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.linkBlue, getContext().getTheme()));
            updateRecentView.setBackgroundResource(R.drawable.bg_sort_type_sel);
            updateRecentView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.common_bg, getContext().getTheme()));
            AppPrefs.setBookSortType(2);
        } else {
            readRecentView.setBackgroundResource(R.drawable.bg_sort_type_sel);
            readRecentView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.common_bg, getContext().getTheme()));
            updateRecentView.setBackgroundResource(R.drawable.bg_sort_type_unsel);
            updateRecentView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.linkBlue, getContext().getTheme()));
            AppPrefs.setBookSortType(1);
        }
    }


    /**
     * Only one listener is kept, and setting another replaces it. It may stay null, since onClick
     * checks before calling it.
     */
    public void setOnSortChangedListener(OnSortChangedListener listener) {
        this.listener = listener;
    }

    /**
     * onChanged carries no arguments. The receiver reads the new sort type from AppPrefs, which is
     * already updated when it is called.
     */
    public interface OnSortChangedListener {
        void onChanged();
    }
}

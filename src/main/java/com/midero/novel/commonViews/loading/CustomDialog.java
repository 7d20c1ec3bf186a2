package com.midero.novel.commonViews.loading;

import android.app.Dialog;
import android.content.Context;

import com.midero.novel.R;

/**
 * A small loading dialog: a spinner with "加载中…" on a dimmed screen.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.LoadingDialog_c);
        // The content is set in the constructor, so a dialog from create() can be shown at once.
        setContentView(R.layout.dialog_custom_loading);
    }

    public static CustomDialog create(Context context) {
        return new CustomDialog(context);
    }
}

package com.midero.novel.commonViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog at the bottom of the screen showing the given layout; clicks on the given item ids go
 * to the listener.
 */
public class BottomDialog extends Dialog implements View.OnClickListener {

    public interface BottomDialogItemClickListener {
        void onBottomMenuItemClick(BottomDialog bottomDialog, View view);
    }

    private final int layoutResID;
    private final int[] listenedItems;
    private BottomDialogItemClickListener listener;

    public BottomDialog(Context context, int layoutResID, int[] listenedItems) {
        super(context);
        this.layoutResID = layoutResID;
        this.listenedItems = listenedItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Set after the content, so the layout fills the full width and sits at the bottom.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int id : listenedItems) {
            // Every listened id must exist in the layout; otherwise findViewById returns null and
            // this line throws.
            findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnItemClickListener(BottomDialogItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes on any item, the listener then acts on it.
        dismiss();
        if (listener != null) {
            listener.onBottomMenuItemClick(this, view);
        }
    }
}

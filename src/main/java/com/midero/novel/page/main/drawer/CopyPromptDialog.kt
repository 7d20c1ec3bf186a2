/*
 * Shows a titleless prompt dialog with a transparent window background, built from the copy
 * layout. Its width is 90% of the screen and its confirm button closes it.
 */
package com.midero.novel.page.main.drawer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.midero.novel.R

class CopyPromptDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Clearing the window background leaves only the layout's own background visible, without
        // the default dialog frame.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        // Once the content is set, the width is fixed, e.g. a 1080 px wide screen gives 972 px.
        setContentView(R.layout.dialog_copy)
        //宽度为屏幕宽度的90%，高度自适应
        window!!.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The confirm button only dismisses; it reports no result to the caller.
        findViewById<TextView>(R.id.mConformBtn).setOnClickListener {
            dismiss()
        }
    }
}

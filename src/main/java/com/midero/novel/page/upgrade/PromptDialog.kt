package com.midero.novel.page.upgrade

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import com.midero.novel.R
import com.midero.novel.bean.UpgradeData
import kotlinx.android.synthetic.main.dialog_promptview.*

/**
 * @program PromptDialog
 * @description 提示升级
 *
 * Offers the upgrade AppUpgrader found; confirming downloads and installs it (DownloadDialog, UpgradeService).
 */
class PromptDialog(context: Context, data: UpgradeData) : Dialog(context), View.OnClickListener {

    var mData: UpgradeData = data
    var mConfirmView: View? = null
    var mCancelView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so this runs before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the layout's own background show without the
        // default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_promptview)
        // Size is taken from the screen and applied after setContentView: 85% width, 48% height.
        // For example, 1080x1920 gives 918x921.
        window.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            (context.resources.displayMetrics.heightPixels * 0.48).toInt()
        )
        mConfirmView = findViewById(R.id.view_confirm)
        mConfirmView?.setOnClickListener(this)
        ivDismiss.setOnClickListener {
            dismiss()
        }
    }

    override fun onClick(v: View?) {
        // Only the confirm view is routed here. ivDismiss has its own listener.
        when (v) {
            mConfirmView -> {
                // The download dialog is shown before this one is dismissed, and it takes the
                // upgrade url from mData.
                DownloadDialog(context, mData.url).show()
                dismiss()
            }
        }
    }
}

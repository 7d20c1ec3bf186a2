/*
 * Bottom popup that shows the name and size of the file behind a URL and lets the user start its
 * download. The constructor starts a background thread that connects to the URL, reads the content
 * length and takes the name from the last path segment. It then hands both to FileInfoHandler,
 * which writes them into the two labels. toggle shows the popup and dims the host activity's
 * window, the overridden dismiss restores full opacity, and the download button calls the
 * registered listener before dismissing.
 */
package com.midero.novel.page.website;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.novel.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 悬浮下载窗
 */
public class DownloadPopupWindow extends PopupWindow {
    /**
     * Receives the file info message from the fetch thread. It is created before fetchFileInfo
     * starts, so the thread has a target to send to.
     */
    private Handler handler;
    private Activity activity;
    public TextView fileNameView,fileSizeView;
    private final TextView downloadButton;
    private String url;
    /**
     * Must be set with setListener before the download button is tapped, because the click calls
     * the listener directly.
     */
    private OnDownloadClickListener listener;

    public void setListener(OnDownloadClickListener listener) {
        this.listener = listener;
    }

    public interface OnDownloadClickListener{
        void onDownloadClick();
    }

    public DownloadPopupWindow(Activity context,String url){
        this.activity = context;
        this.url = url;
        handler = new FileInfoHandler();
        fetchFileInfo(url);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupview = layoutInflater.inflate(R.layout.layout_download_popupwindow, null);
        fileSizeView = popupview.findViewById(R.id.tv_file_length);
        downloadButton = popupview.findViewById(R.id.tv_lijixiazai);
        fileNameView = popupview.findViewById(R.id.tv_filename);
        this.setContentView(popupview);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadClick();
                dismiss();
            }
        });
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setAnimationStyle(R.style.popwin_anim_style);
        /**获取屏幕的宽度和高度********/
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Captured once for the touch listener, which measures each tap against the top edge of
        // the bottom-anchored popup.
        final int screenHeight = dm.heightPixels;

        this.setFocusable(true);
        popupview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int y = (int)event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a tap above the shown popup closes it (its height is WRAP_CONTENT until laid out).
                    if (y < screenHeight - v.getHeight()) {
                        dismiss();
                    }
                }
                // Every touch on the content is consumed, so taps never reach views beneath it.
                return true;
            }
        });
    }

    private void fetchFileInfo(final String url) {
       new Thread(){
           @Override
           public void run() {
               try {
                   //new一个URL对象
                   URL mURL=new URL(url);
                   //打开一个HttpURLConnection连接
                   HttpURLConnection urlConn = (HttpURLConnection) mURL.openConnection();
                   // Asks for an uncompressed response, so the reported content length is the real
                   // file size rather than a compressed size.
                   urlConn.setRequestProperty("Accept-Encoding","identity");
                   //建立一个连接
                   urlConn.connect();
                   //返回文件大小
                   int fileSize = urlConn.getContentLength();
                   // Only the headers are needed, so the connection is closed without reading the
                   // body.
                   urlConn.disconnect();

                   //返回文件名
                   int index = url.lastIndexOf("/");
                   // Takes the text after the last slash, so a URL ending in /files/book.zip gives
                   // book.zip. With no slash the index is -1 and the whole URL is used. A trailing
                   // slash gives an empty name.
                   String fileName = url.substring(index + 1);

                   Message msg = Message.obtain();
                   msg.what = 0;
                   msg.obj = fileName;
                   msg.arg1 = fileSize;
                   // A message is sent only after a successful connection. On an exception nothing
                   // is sent, and the labels keep their layout text.
                   handler.sendMessage(msg);
               } catch (MalformedURLException e) {
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }.start();
    }

    /**
     * 显示弹出布局
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            // Anchored to the bottom of the parent's window, which the touch check in the
            // constructor relies on.
            showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
            // Dims the activity while the popup is shown; dismiss sets it back to 1.0.
            wl.alpha = 0.9f;
            activity.getWindow().setAttributes(wl);
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Closing through this popup's own code (the button, a tap above it, or toggle) ends here,
        // so the dimming is undone each time.
        super.dismiss();
        WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
        wl.alpha = 1.0f;
        activity.getWindow().setAttributes(wl);
    }
    public static String formatSize(long size) {
        BigDecimal bigDecimal = new BigDecimal(size);
        // Divides by 1024*1024 to two decimals, rounding up. 1572864 bytes gives 1.50 and prints
        // 1.5MB. 512000 bytes gives 0.49, which is not above 1, so it falls through to kilobytes
        // and prints 500.0KB. Exactly 1048576 bytes gives 1.00 and so prints 1024.0KB.
        BigDecimal mb = bigDecimal.divide(new BigDecimal(1024 * 1024), 2, BigDecimal.ROUND_UP);
        if (mb.floatValue() > 1) {
            return mb.floatValue() + "MB";
        }
        BigDecimal kb = bigDecimal.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP);
        return kb.floatValue() + "KB";
    }

    // 主线程Handler
    // 用于将从服务器获取的消息显示出来
    private class FileInfoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
           try {
               if (msg.what == 0) {
                   // 此处可以对UI进行相关的处理
                   String size;
                   int fileSize = msg.arg1;
                   // getContentLength returns -1 when the server sends no length or the length
                   // exceeds the int range, and that case is shown as unknown size.
                   if (fileSize == -1) {
                       size="未知大小";
                   } else {
                       size="大小:"+formatSize(fileSize);
                   }
                   fileSizeView.setText(size);
                   String fileName = (String) (msg.obj);
                   // An empty name, such as one from a URL ending in a slash, leaves the name
                   // label unchanged.
                   if(!TextUtils.isEmpty(fileName)){
                       fileNameView.setText("文件名:"+fileName);
                   }
               }
           } catch (Exception e) {
           }
        }
    }


}

/*
 * Full-screen WebView page whose URL and title arrive as intent extras set by start. configViews
 * binds the views and the title. It must run before initDatas, which loads the URL into the
 * webView that configViews found. Links other than .apk files stay inside the same WebView, and
 * .apk links are handed to the system.
 */
package com.midero.novel.page.website;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.midero.novel.BaseActivity;
import com.midero.novel.R;
import com.midero.novel.commonViews.TitleView;

public class WebsiteActivity  extends BaseActivity {
    WebView webView;
    LinearLayout rootLayout;
    TitleView titleView;
    private DownloadPopupWindow downloadPopup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void start(Activity activity, String url,String title) {
        final Intent intent = new Intent(activity, WebsiteActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",title);
        activity.startActivity(intent);
        // Slides in from the right while the caller holds still. finish uses the reverse pair, so
        // the page slides back out.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right);
    }


    @Override
    public void configViews() {
        webView = findViewById(R.id.ww_website);
        rootLayout = findViewById(R.id.activity_website);
        titleView = findViewById(R.id.view_title);
        String title = getIntent().getStringExtra("title");
        titleView.setTitle(title);
        titleView.setOnClickLeftListener(new TitleView.OnClickLeftListener() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });
    }

    @Override
    public void initDatas() {
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // rather than handing it elsewhere.
                if (!url.endsWith(".apk")){
                    view.loadUrl(url);
                    return true;
                }
                // 安装包链接交给系统处理
                try {
                    Intent mIntent = new Intent();
                    mIntent.setAction(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(url));
                    // Failures, such as no app being able to view the link, are ignored. True is
                    // still returned, so the WebView does not try to load the .apk itself.
                    startActivity(mIntent);
                } catch (Exception e) {

                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Logs every resource the page requests at error level under the tag url.
                Log.e("url",url);
            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_website;
    }

    @Override
    public String getPageName() {
        return "web页面";
    }
}

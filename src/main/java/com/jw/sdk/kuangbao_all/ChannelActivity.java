/*
 * Shows a full-screen WebView that loads the page whose address comes in the launching intent's
 * "url" extra. The plain WebViewClient keeps followed links inside this view instead of handing
 * them to a browser.
 */
package com.jw.sdk.kuangbao_all;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 协议页面：用WebView显示"url"中的网页
 */
public class ChannelActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

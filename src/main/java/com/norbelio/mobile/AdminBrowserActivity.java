/*
 * In-app browser screen: a web view on the URL it was started with, a progress bar, the page
 * title, a close button and an "open in browser" button. Downloads go to the external browser.
 */
package com.norbelio.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bridge.ActivityDownloadListener;
import app.bridge.CloseClickListener;
import app.bridge.ProgressChromeClient;
import app.bridge.UrlClickListener;

public class AdminBrowserActivity extends Activity {
    public static final String EXTRA_URL = "url";

    public WebView webView;
    public ProgressBar progressBar;
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_browser);
        String url = getIntent().getStringExtra(EXTRA_URL);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        titleView = findViewById(R.id.title_view);
        titleView.setText(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));
        webView.setDownloadListener(new ActivityDownloadListener(this));
        findViewById(R.id.close_button).setOnClickListener(new CloseClickListener(this));
        findViewById(R.id.open_button).setOnClickListener(new UrlClickListener(this, url));
        webView.loadUrl(url);
    }

    public void openInExternalBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // No browser on this phone.
        }
    }
}

/*
 * Replaces android-browser-helper's WebViewFallbackActivity: 2.0.0, the only version the Maven
 * registry serves, sets no WebChromeClient, which MediaFallbackActivity hands ordinary prompts
 * and fullscreen views to. The build leaves 2.0.0's copy out.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFallbackActivity extends Activity {

    /** An intent for this activity that carries the URL to show as its data. */
    public static Intent createLaunchIntent(
            Context context, Uri url, LauncherActivityMetadata metadata) {
        return new Intent(context, WebViewFallbackActivity.class).setData(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getIntent().getData();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Pages of the launched site stay here; any other link goes to another app.
                if (url.getHost().equals(request.getUrl().getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);
        webView.loadUrl(url.toString());
    }
}

/*
 * Wraps a JavaScript-enabled WebView that fills a pull-to-refresh layout. When a page finishes
 * loading, the page client stops the refresh spinner. The chrome client passes each page title it
 * receives to the title listener, if one is set. Callers pass the lifecycle on through resume,
 * pause and destroy, which go straight to the WebView.
 */
package com.rd.xpkuisdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A page of the content server: a WebView, pulled down to reload (setOnRefreshListener,
 * setEnabled). The page reaches the objects given to addJsInterface as window.xpk.
 */
public class RdWebView extends SwipeRefreshLayout {
    public interface TitleListener {
        void onTitleChanged(String title);
    }

    private final WebView webView;
    private TitleListener titleListener;

    @SuppressLint("SetJavaScriptEnabled")
    public RdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the pull-to-refresh indicator once the page has loaded; SwipeRefreshLayout
                // otherwise keeps showing it after a pull.
                setRefreshing(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The listener is read at each title, so one set after construction still gets
                // later titles, and none set means titles are dropped.
                if (titleListener != null) {
                    titleListener.onTitleChanged(title);
                }
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    /** A page, or "javascript:..." to run in the page shown. */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object) {
        webView.addJavascriptInterface(object, "xpk");
    }

    public void resume() {
        webView.onResume();
    }

    public void pause() {
        webView.onPause();
    }

    public void destroy() {
        // After this the WebView must not be used again, so this call comes last, after pause.
        webView.destroy();
    }
}

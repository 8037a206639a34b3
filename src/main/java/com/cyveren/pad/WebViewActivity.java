/*
 * Shows a web page whose URL and title arrive as intent extras, under a title bar whose back
 * button finishes the activity. The WebView's progress callbacks drive a hand-drawn two-part bar
 * through progress(). Link clicks go through shouldOverrideUrlLoading: web links load in the same
 * view, while other schemes are handed to another app via ACTION_VIEW and this screen closes.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.util.Logger;
import com.cyveren.pad.widget.TitleBar;

public class WebViewActivity extends BaseActivity {

    private String url;
    private String title;
    private View progressBack;
    private WebView webView;
    /**
     * Filled and remaining segments of the progress bar; progress() resizes both by hand rather
     * than through weights.
     */
    private LinearLayout progressedPast;
    private LinearLayout progressFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_webview);

        progressBack = findViewById(R.id.progress_back);
        progressedPast = (LinearLayout) findViewById(R.id.progress_past);
        progressFuture = (LinearLayout) findViewById(R.id.progress_future);

        // The launching intent must carry extras with web_view_url and web_view_title; the URL is
        // loaded only at the end of onCreate, after both clients are attached.
        url = getIntent().getExtras().getString("web_view_url");
        title = getIntent().getExtras().getString("web_view_title");
        Logger.e("url : " + url);
        TitleBar tb = (TitleBar) findViewById(R.id.title_bar);
        TextView centerV = (TextView) View.inflate(context, R.layout.v_title_text, null);
        centerV.setText(title);
        tb.addCenterView(centerV);

        TextView tv = (TextView) View.inflate(context, R.layout.v_title_back_button, null);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.addLeftView(tv);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress(newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.e("shouldOverrideUrlLoading : " + url);
                // True tells the WebView the app handled the URL; http and https links are
                // reloaded in this same view after the bar is reset to 0.
                boolean result = true;
                if (url.startsWith("http") || url.startsWith("https")) {
                    progress(0);
                    webView.loadUrl(url);
                } else {
                    // Non-web schemes are handed to an external app
                    Uri uri;
                    try {
                        uri = Uri.parse(url);
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(uri);
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                        // If parsing or starting the activity throws, returning false lets the
                        // WebView try the URL itself, and this screen stays open.
                        result = false;
                    }
                }
                return result;
            }
        });
        webView.loadUrl(url);
    }

    private void progress(int p) {
        // At 100 the whole bar is hidden; any other value shows it again.
        if (p == 100) {
            progressBack.setVisibility(View.GONE);
        } else {
            progressBack.setVisibility(View.VISIBLE);
        }

        // Multiplying before dividing keeps integer precision: a width of 800 and p of 25 give 200
        // pixels.
        int pastLen = progressBack.getWidth() * p / 100;

        // The past segment spans pastLen pixels from its own left edge, and the future segment
        // starts where past ends and keeps its right edge.
        progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(), progressedPast.getLeft() + pastLen,
                progressedPast.getBottom());

        progressFuture.layout(progressedPast.getLeft() + pastLen, progressFuture.getTop(), progressFuture.getRight(),
                progressFuture.getBottom());
    }

}

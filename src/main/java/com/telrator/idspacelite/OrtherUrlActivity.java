/*
 * Shows one page given by the url extra in its own WebView, with a loading overlay in front until
 * each page finishes. Links with non-http schemes go to other apps, every http(s) link stays in
 * this WebView, and Back walks the WebView history before closing the activity. An intent without
 * a url extra leaves the WebView empty.
 */
package com.telrator.idspacelite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OrtherUrlActivity extends AppCompatActivity {

    WebView webView;
    RelativeLayout loadingOverlay ;
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orther_url);

        webView = findViewById(R.id.webview);
        loadingOverlay = findViewById(R.id.rlvo);
        start();

        progressBar = findViewById(R.id.progressBar);
    }



    public void start() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Cached copies are used whenever present, even expired ones; the network is used only
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The loading overlay covers the WebView from page start until page finish.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingOverlay.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("url", url);
                loadingOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // After the first finished page, the window background turns white in place of
                // whatever the theme set.
                OrtherUrlActivity.this.getWindow().setBackgroundDrawableResource(android.R.color.white);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // isForMainFrame is not checked, so an HTTP error on any resource, such as a 404
                // image inside the page, also raises this toast.
                Toast.makeText(getApplicationContext(), "Erreur HTTP: " + errorResponse.getStatusCode(), Toast.LENGTH_SHORT).show();



            }

            // Network failures are not reported to the user.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // URL avec un schéma différent (tel:, mailto:, sms:, etc.), on l'ouvre via une intent
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this scheme, so the link does nothing.
                    }
                    return true;
                }
                // Returning false lets this WebView load every http(s) link itself, whatever its
                // host.
                return false;
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first and closes the activity only once no earlier
        // page remains.
        if (webView.canGoBack()) {
            webView.goBack(); // Revenir à la page précédente dans l'historique de WebView
        } else {
            finish();
        }
    }
}

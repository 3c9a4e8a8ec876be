package com.telrator.idspacelite;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen: shows the splash while the home page loads in a hidden WebView, then hands the
 * WebView's state to Nav in the "webViewState" extra and closes.
 */
public class MainActivity extends AppCompatActivity {

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NetworkUtils.checkInternetAndShowToast(this);

        myWebView = findViewById(R.id.myWebView);
        // Same settings as Nav, which restores this state.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Bundle webViewBundle = new Bundle();
                myWebView.saveState(webViewBundle);
                Intent intent = new Intent(MainActivity.this, Nav.class);
                intent.putExtra("webViewState", webViewBundle);
                startActivity(intent);
                finish();
                super.onPageFinished(view, url);
            }
        });
        myWebView.loadUrl("https://space.telrator.com");
    }
}

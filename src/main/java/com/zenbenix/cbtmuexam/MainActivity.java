/*
 * Shows the exam page whose address arrives in the intent's "url" extra, in a WebView with
 * JavaScript turned on.
 */
package com.zenbenix.cbtmuexam;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // callers pass urls such as "google.com", without a scheme
        String url = getIntent().getStringExtra("url");
        if (!url.contains("://")) {
            url = "http://" + url;
        }

        // keep the exam page and its links inside the app
        WebView webView = findViewById(R.id.web_view);
        // With a plain WebViewClient set, the WebView follows links itself instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}

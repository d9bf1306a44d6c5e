/*
 * Hosts the library in a bare Activity: it prepares the stored preferences, hands itself to the
 * Dormakaba singleton and attaches that singleton's bridge as "android" to a JavaScript-enabled
 * WebView that fills the screen.
 */
package com.evvibex.dormakaba.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.evvibex.dormakaba.Dormakaba;
import com.evvibex.dormakaba.util.SharedPrefUtils;

/**
 * Example host of the Dormakaba library: any Activity that shows a WebView does the same.
 */
public class ExampleActivity extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, since SharedPrefUtils.getSharedInstance returns null until initialize has
        // run.
        SharedPrefUtils.initialize(this);
        Dormakaba.getInstance().setActivityContext(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(Dormakaba.getInstance().getJavascriptinterface(), "android");
        setContentView(webView);
    }
}

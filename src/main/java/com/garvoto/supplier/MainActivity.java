/*
 * Shows the bundled HTML page in a WebView with JavaScript on and exposes an AlipayNativeBridge to
 * it as the AlipayNative object, through which the page starts payments and gets their results
 * back as script.
 */
package com.garvoto.supplier;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's only view is the WebView, so it is the content itself.
        WebView webView = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so that it is already present when the page's own
        // scripts first run.
        webView.addJavascriptInterface(new AlipayNativeBridge(this, webView), "AlipayNative");
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}

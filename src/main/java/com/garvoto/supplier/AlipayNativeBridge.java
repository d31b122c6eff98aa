/*
 * Runs an Alipay payment that page script requests, then reports the outcome to a named global
 * function in the same WebView. pay does the blocking payV2 call on a new thread and posts the
 * reporting script to the main looper. The success path and the failure path both build that
 * script through safeCallbackName and sanitize.
 */
package com.garvoto.supplier;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipayNativeBridge {
    private final Activity activity;
    /**
     * Bound to the main looper so that evaluateJavascript runs on the UI thread, whichever thread
     * calls pay.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebView webView;

    public AlipayNativeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void pay(final String orderInfo, final String callbackName) {
        new Thread(() -> {
            try {
                PayTask task = new PayTask(activity);
                Map<String, String> result = task.payV2(orderInfo, true);
                // A null map or a missing key gives "9999". A missing memo gives an empty string.
                String resultStatus = result != null && result.get("resultStatus") != null
                    ? result.get("resultStatus")
                    : "9999";
                String memo = result != null && result.get("memo") != null
                    ? result.get("memo")
                    : "";
                mainHandler.post(() -> {
                    if (webView != null) {
                        String script = String.format(
                            "(function(){var f=window.%s;if(typeof f==='function'){f('%s','%s');}})();",
                            safeCallbackName(callbackName), sanitize(resultStatus), sanitize(memo)
                        );
                        webView.evaluateJavascript(script, null);
                    }
                });
            } catch (Throwable throwable) {
                // Any Throwable is reported as status '7001' with its message, or with an empty
                // string when the message is null.
                mainHandler.post(() -> {
                    if (webView != null) {
                        String script = String.format(
                            "(function(){var f=window.%s;if(typeof f==='function'){f('7001','%s');}})();",
                            safeCallbackName(callbackName), sanitize(throwable.getMessage())
                        );
                        webView.evaluateJavascript(script, null);
                    }
                });
            }
        }).start();
    }

    // The callback name is placed unquoted into the script, so only plain (dotted) identifiers are allowed.
    private static String safeCallbackName(String name) {
        if (name == null || !name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            return "";
        }
        return name;
    }

    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are doubled first, so the ones added for quotes are not doubled again. For
        // example, it's becomes it\'s. Line breaks become spaces because a raw newline would end
        // the single-quoted literal.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }
}

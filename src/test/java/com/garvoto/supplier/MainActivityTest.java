/*
 * Runs MainActivity under Robolectric, checks that it loads the bundled page with JavaScript and
 * the bridge, then calls the bridge's pay directly and inspects the script it evaluates back into
 * the WebView. The pay helper polls the main looper, because the result is posted from another
 * thread.
 */
package com.garvoto.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so it counts pays across all tests in the run; the first pay moves the clock 1
     * minute, the second 2 more, and so on.
     */
    private static int pays;
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * setContentView placed the WebView as the only child of the content frame.
     */
    private final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ShadowWebView webView = shadowOf(view);

    /** Pays through the page's interface, then waits for the bridge's thread to post the callback script. */
    private String pay(String orderInfo, String callbackName) throws InterruptedException {
        // The SDK refuses a pay less than about 3 s after the previous one, even one of an earlier
        // test, and Robolectric's clock stands still and starts each test at the same time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(++pays));
        ((AlipayNativeBridge) webView.getJavascriptInterface("AlipayNative")).pay(orderInfo, callbackName);
        // Polls up to 600 times at 50 ms, about 30 s, and returns null if no script arrives by
        // then.
        for (int i = 0; i < 600 && webView.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(50);
            // Idling runs the posted evaluation so the shadow records it as the last evaluated
            // script.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("AlipayNative") instanceof AlipayNativeBridge);
    }

    @Test
    public void payEndsInThePageCallback() throws Exception {
        String script = pay("app_id=1&biz_content={}", "onPayResult");
        assertTrue(script, script.contains("var f=window.onPayResult;") && script.contains("f('4000','"));
    }

    @Test
    public void failureReachesThePageAs7001() throws Exception {
        String script = pay(null, "onPayResult");
        // A null order info comes back as code 7001 carrying the exception's own message.
        assertTrue(script, script.contains("f('7001','Cannot invoke \\\"String"));
    }

    @Test
    public void unsafeCallbackNameIsNotCalled() throws Exception {
        String script = pay("app_id=1", "alert(1)//");
        // A name that is not a plain identifier must never be written into the evaluated script.
        assertFalse(script, script.contains("alert"));
    }
}

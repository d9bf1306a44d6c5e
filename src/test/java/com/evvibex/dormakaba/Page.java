package com.evvibex.dormakaba;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The web page's side, whose JavaScript does not run here: every URL that the native side
 * sent to the WebView, in order.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    public final List<String> sent = new ArrayList<>();

    public static Page of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        sent.add(url);
        super.loadUrl(url);
    }

    /**
     * Runs the main looper, where the SDK's events and the connector's answers arrive, until the
     * condition holds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }
}

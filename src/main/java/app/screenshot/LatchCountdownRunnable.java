/*
 * Both branches end in one countdown of ViewHider.latch, so a thread waiting on it is released
 * whether or not the activity has a WebView. WebView methods must be called on the thread that
 * owns the view.
 */
package app.screenshot;

import android.app.Activity;
import android.webkit.WebView;

/**
 * On the main thread: asks the tracked WebView for the rectangles to hide (its JS answer counts
 * ViewHider.latch down); without a WebView it counts the latch down itself.
 */
public class LatchCountdownRunnable implements Runnable {
    public final Activity activity;

    public LatchCountdownRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        WebView webView = ViewHider.getWebView(activity);
        if (webView == null) {
            ViewHider.latch.countDown();
        } else {
            ViewHider.injectHideScript(webView);
        }
    }
}
